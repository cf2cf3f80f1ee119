/*
 * Orders tasks by ascending remaining time, so the longest-past tasks come first, the
 * furthest-future last, and equal times tie.
 */
package com.peldatia.android.ddayreminder.util;

import com.peldatia.android.ddayreminder.task.BaseTask;

import java.util.Comparator;

public class TaskTimeComparator implements Comparator<BaseTask> {

	@Override
	public int compare(BaseTask lhs, BaseTask rhs) {
		long lhsT = lhs.getRemainTime(null);
		long rhsT = rhs.getRemainTime(null);
		
		if( lhsT < rhsT ) return -1;
		else if( lhsT == rhsT ) return 0;
		else return 1;
	}

}
