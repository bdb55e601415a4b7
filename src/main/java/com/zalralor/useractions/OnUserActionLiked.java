/*
 * Callback told the like count and whether this user likes the item.
 */
package com.zalralor.useractions;

public interface OnUserActionLiked {

	void onLikedSuccess(int count, boolean likedOrUnliked);
}
