/*
 * Callback contract for taps and long presses on a list position.
 */
package mx.com.dalsarix.pstae.Helpers;

import android.view.View;

public interface RecyclerViewClickListener {

    public void onClick(View view, int position);

    public void onLongClick(View view, int position);

}
