/*
 * Orders Comment objects by timestamp, oldest first.
 */
package com.selmetia.ui;

import java.util.Comparator;

import com.selmetia.model.Comment;

class CommentTimeComparator implements Comparator {

	final CommentsActivity activity;
	
	CommentTimeComparator(CommentsActivity activity){
		this.activity = activity;
	}
	
	@Override
	public int compare(Object a, Object b) {
		// The Comparator is raw, so both arguments are cast and anything that is not a Comment
		// throws ClassCastException.
		return compareComments((Comment)a, (Comment) b);
	}
	

	public int compareComments(Comment t1, Comment t2)
	{
		// Returns -1, 0 or 1; for example, 100 against 200 gives -1.
		if (t1.timestamp < t2.timestamp) {
			return -1;
		} else if (t1.timestamp == t2.timestamp) {
			return 0;
		} else {
			return 1;
		}
	}
}
