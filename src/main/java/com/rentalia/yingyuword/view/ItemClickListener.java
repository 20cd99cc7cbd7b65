/*
 * Callback reporting a tap or long press on a list item together with its adapter position.
 */
package com.rentalia.yingyuword.view;

import android.view.View;

public interface ItemClickListener {
	public void onItemClick(View view, int position);
	
	public void onItemLongClick(View view, int position);
}
