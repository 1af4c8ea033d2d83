package com.elrizo.RomanticSongs2019;

/**
 * Finds the parent screen that Up leads to.
 */
class ParentNavHelper {
	boolean isReachable(AndromoActivity activity, String style) {
		return parentOf(activity) != null;
	}

	/** The first listed screen class other than the activity's own, or null. */
	static String parentOf(AndromoActivity activity) {
		for (String name : activity.getParentClassNamesArray()) {
			String className = activity.getPackageName() + "." + name;

			if (!className.equals(activity.getClass().getName()))
				return className;
		}

		return null;
	}
}
