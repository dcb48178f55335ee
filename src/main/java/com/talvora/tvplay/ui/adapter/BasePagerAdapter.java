/*
 * Pager adapter whose pages come from a map of page index to item lists. Each page inflates
 * cell_layout and shows its list in a HorizontalListView through a CellLayoutAdapter, which is
 * cached per position so a re-created page reuses it. fillWithItems replaces all items, and
 * appendWithItems adds pages after the existing ones.
 */
package com.talvora.tvplay.ui.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvora.tvplay.R;
import com.talvora.tvplay.model.ItemInfo;
import com.talvora.tvplay.ui.fragment.BaseApps;
import com.talvora.tvplay.widget.HorizontalListView;
import com.talvora.tvplay.widget.PagerAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BasePagerAdapter extends PagerAdapter {
    
    /**
     * getCount returns this map's size, so keys need to run from 0 to size-1 for instantiateItem
     * to find each page.
     */
    private Map<Integer, List<ItemInfo>> mMap;
    private String mFragmentTag;
    private FragmentActivity mActivity;
    /**
     * Written only in instantiateItem; fillWithItems and appendWithItems leave it untouched.
     */
    private Map<Integer,CellLayoutAdapter> mAdapterMap;
    
    public BasePagerAdapter(FragmentActivity activity,String fragmentTag) {
        mFragmentTag = fragmentTag;
        mActivity = activity;
        mMap = new HashMap<Integer, List<ItemInfo>>();
        mAdapterMap = new ConcurrentHashMap<Integer, CellLayoutAdapter>();
    }
    
    @Override
    public int getCount() {
        return mMap.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page layout itself as the key object, so an identity check
        // is enough.
        return view == object;
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup layout = (ViewGroup)LayoutInflater.from(mActivity).inflate(R.layout.cell_layout, null);
        HorizontalListView horizontalListView = (HorizontalListView) layout.findViewById(R.id.cell_list);
        CellLayoutAdapter cellAdapter = null;
        if(mAdapterMap.containsKey(position)){//防止重复刷新的处理
            horizontalListView.setAdapter(mAdapterMap.get(position));
        }else{
            // The fragment found under mFragmentTag is cast to BaseApps and passed with this
            // page's items.
            cellAdapter = new CellLayoutAdapter((BaseApps)mActivity.getSupportFragmentManager().findFragmentByTag(mFragmentTag), mMap
                    .get(position));
            horizontalListView.setAdapter(cellAdapter);
            mAdapterMap.put(position, cellAdapter);
        }
        container.addView(layout);
        // Tags the page view with its item list so callers can recover the page's data from the
        // view.
        layout.setTag(mMap.get(position));
        return layout;
    }
    
    public Map<Integer,CellLayoutAdapter> getAdapterMap(){
        return mAdapterMap;
    }
    
    public Map<Integer, List<ItemInfo>> getPageItem() {
        return mMap;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view is removed; the cached adapter for this position stays in mAdapterMap.
        container.removeView((View) object);
    }
    
    public void fillWithItems(Map<Integer, List<ItemInfo>> items) {
        mMap.clear();
        mMap.putAll(items);
    }
    
    //添加新数据，不覆盖旧数据
    public void appendWithItems(Map<Integer, List<ItemInfo>> items){
        if(mMap != null){
            // Incoming keys are ignored and each list goes in at the current size, e.g. with pages
            // 0 and 1 present, {5: a, 7: b} becomes pages 2 and 3, in the incoming map's iteration
            // order.
            for(Integer o:items.keySet()){
                mMap.put(mMap.size(), items.get(o));
            }
        }
    }

}
