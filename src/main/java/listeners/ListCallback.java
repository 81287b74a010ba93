/*
 * Click callback that receives the clicked view and its list position.
 */
package listeners;

import android.view.View;

public interface ListCallback {

	void onItemClick(View view, int position);
}
