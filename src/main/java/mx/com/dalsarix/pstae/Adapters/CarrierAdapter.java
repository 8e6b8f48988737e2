/*
 * Binds a list of Carriers to carrier cards in a RecyclerView, one card per element, showing each
 * Name in tvCarrierName. TAEActivity passes its own carriers list and maps taps by position back
 * to that same list, so the card order must match the list order.
 */
package mx.com.dalsarix.pstae.Adapters;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import mx.com.dalsarix.pstae.Models.Carriers;
import mx.com.dalsarix.pstae.R;

public class CarrierAdapter extends RecyclerView.Adapter<CarrierAdapter.CarrierViewHolder>{

    List<Carriers> carriers;

    public CarrierAdapter(List<Carriers> carriers){
        this.carriers = carriers;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    @Override
    public CarrierViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v =  LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.carriercard, viewGroup, false);
        return new CarrierViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CarrierViewHolder carrierViewHolder, int i) {

        // Position i indexes carriers directly; the item count equals the list size, so an empty
        // list shows no cards.
        carrierViewHolder.tvCarrier.setText(carriers.get(i).Name);
    }

    @Override
    public int getItemCount() {
        return carriers.size();
    }


    public class CarrierViewHolder extends RecyclerView.ViewHolder {
            CardView cardViewCarrier;
            TextView tvCarrier;

        /**
         * Finds the card and name views once when the holder is created, so rebinding a recycled
         * holder only sets text.
         */
        CarrierViewHolder(View itemView) {
            super(itemView);
            cardViewCarrier = (CardView)itemView.findViewById(R.id.CardViewCarrier);
            tvCarrier = (TextView)itemView.findViewById(R.id.tvCarrierName);

        }
    }
}
