/*
 * Callback that receives the list position of the item whose action was used.
 */
package listeners;

public interface ItemActionListener {

	void onItemAction(int position);
}
