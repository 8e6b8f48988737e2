/*
 * Binds a list of Amounts to amount cards in a RecyclerView, one card per element, showing each
 * element's MontoMX text in tvPrice. The list is held by reference as passed in, so later changes
 * to it appear only after the adapter is notified.
 */
package mx.com.dalsarix.pstae.Adapters;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import mx.com.dalsarix.pstae.Models.Amounts;
import mx.com.dalsarix.pstae.R;

public class AmountAdapter extends RecyclerView.Adapter<AmountAdapter.AmountViewHolder> {


    List<Amounts> amounts;

    public AmountAdapter(List<Amounts> amounts){
        this.amounts = amounts;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public AmountViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
         View v =  LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.amountcard, viewGroup, false);
        return new AmountViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AmountViewHolder amountViewHolder, int i) {

        // Position i indexes amounts directly; getItemCount returns the list size, so i stays in
        // range.
        amountViewHolder.tvPrice.setText(amounts.get(i).MontoMX);
    }

    @Override
    public int getItemCount() {
        return amounts.size();
    }


    public class AmountViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView tvPrice;

        /**
         * Looks up the card and price views once per holder, so binding only has to set text.
         */
        AmountViewHolder(View itemView) {

            super(itemView);
            cardView = (CardView)itemView.findViewById(R.id.cardViewAmount);
            tvPrice = (TextView)itemView.findViewById(R.id.tvPrice);
        }
    }
}
