/*
 * Callback for a four-step font size choice, each passing the picked option's id.
 */
package com.rentalia.yingyuword.view;

public interface FontSizeListener {
	public void onSmallSelected(int optionId);
	
	public void onMediumSelected(int optionId);
	
	public void onLargeSelected(int optionId);
	
	public void onExtraLargeSelected(int optionId);
}
