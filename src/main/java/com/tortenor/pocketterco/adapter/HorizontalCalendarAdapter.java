/*
 * Displays a horizontal strip of DateModel days, each showing the day number, weekday and month,
 * with an indicator on one selected row. setData loads the days and the first selected index, and
 * setmRowIndex or a tap on an item moves the selection. Binding the selected row calls
 * OnDateSelectListener.onSelect with its date and position. Each item can be stretched from mWidth
 * when it is inflated.
 */
package com.tortenor.pocketterco.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.model.DateModel;
import com.tortenor.pocketterco.util.OnDateSelectListener;

import java.text.DecimalFormat;
import java.util.List;

public class HorizontalCalendarAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<DateModel> mValues;
    /**
     * Index of the selected row; -1 means no row is marked.
     */
    private int mRowIndex = -1;
    private OnDateSelectListener mOnDateSelectListener;
    /**
     * Divisor that spreads the extra width over the inner layout in onCreateViewHolder. While
     * mWidth is 0, items keep the layout's own size.
     */
    private int mNoOfItems = 5;
    private int mWidth = 0;

    public void setOnDateSelectListener(OnDateSelectListener mOnDateSelectListener) {
        this.mOnDateSelectListener = mOnDateSelectListener;
    }

    public void setmRowIndex(int index) {
        mRowIndex = index;
        notifyDataSetChanged();
        notifyItemChanged(mRowIndex);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_date, parent, false);
        if(mWidth!=0) {
            try {
                view.getLayoutParams().width = mWidth;
                // Example: mWidth 150 with an inner width of 100 gives diff (150 - 100) / 5 = 10.
                // The inner layout grows to 110 wide and 10 taller, and the item takes that
                // height.
                if(mWidth >= 115) {
                    RelativeLayout frameLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
                    int diff = (mWidth - frameLayout.getLayoutParams().width) / mNoOfItems; //Difference between the two sizes;
                    frameLayout.getLayoutParams().width = frameLayout.getLayoutParams().width + diff;
                    frameLayout.getLayoutParams().height = frameLayout.getLayoutParams().height + diff;
                    frameLayout.requestLayout();
                    frameLayout.invalidate();
                    view.getLayoutParams().height = frameLayout.getLayoutParams().height; // Height to be kept same for the recycler view
                }
                view.requestLayout();
                view.invalidate();
            } catch (Exception e) {

            }
        }
        return new DateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 final int position) {
        if (holder instanceof DateViewHolder) {
            DateViewHolder dateViewHolder = (DateViewHolder) holder;
            dateViewHolder.setData(mValues.get(position), position , dateViewHolder);
        }
    }

    @Override
    public int getItemCount() {
        return (mValues != null && !mValues.isEmpty()) ? mValues.size() : 0;
    }

    public void setData(List<DateModel> objects, int todaysdate) {
        // Clears the old list only when a different list arrives, so passing the same list again
        // does not empty it; no redraw is requested here.
        if (mValues != null && mValues != objects)
            mValues.clear();
        mValues = objects;
        // todaysdate is used as a row index, not as a day number.
        mRowIndex = todaysdate;
    }

    private class DateViewHolder extends RecyclerView.ViewHolder {

        private final TextView dateTextView;
        private final TextView monthTextView;
        private final TextView dayOfTheWeekTextView;
        private RelativeLayout relativeLayout;

        public DateViewHolder(View itemView) {
            super(itemView);
            relativeLayout = itemView.findViewById(R.id.relativeLayout);
            dayOfTheWeekTextView = itemView.findViewById(R.id.dayOfTheWeekTextView);
            dateTextView = itemView.findViewById(R.id.dateTextView);
            monthTextView = itemView.findViewById(R.id.monthTextView);
        }

        private void setData(final DateModel dateModel, final int position, DateViewHolder dateViewHolder) {
            // Pads the day to two digits, so 7 shows as 07.
            DecimalFormat decimalFormat=new DecimalFormat("00");
            String date=decimalFormat.format(dateModel.day);
            dateTextView.setText(date);
            dayOfTheWeekTextView.setText(dateModel.dayOfWeek);
            monthTextView.setText(dateModel.month);

            // isSunday must not be null, since booleanValue() is called on it; Sundays get the
            // weekday in a different color.
            int textColor = ContextCompat.getColor(dateViewHolder.itemView.getContext(), dateModel.isSunday.booleanValue() ? R.color.COR_POMEGRANATE : R.color.COR_PRETO);
            dayOfTheWeekTextView.setTextColor(textColor);

            // onSelect fires on every bind of the selected row, so a rebind, such as one after
            // notifyItemChanged, reports the same date again.
            if (mRowIndex == position) {
                itemView.findViewById(R.id.indicadorDataSelecionada).setVisibility(View.VISIBLE);

                if(mOnDateSelectListener!=null)
                    mOnDateSelectListener.onSelect(dateModel, position);
            } else {
                itemView.findViewById(R.id.indicadorDataSelecionada).setVisibility(View.GONE);
            }

            itemView.setOnClickListener(v -> {
                // Redraws only the old and the new row, and the new row's bind then fires onSelect
                // for the tapped date.
                int lastIndex = mRowIndex;
                mRowIndex = getAdapterPosition();
                notifyItemChanged(lastIndex);
                notifyItemChanged(mRowIndex);
            });
        }
    }
}
