/*
 * Supplies the rows of a list view of country calling codes, each showing a bean's country_name, a
 * "+" and its csc value. A row's layout and text view are looked up by resource name once, and the
 * holder stored in the view's tag lets getView reuse the row when the list recycles it.
 */
package com.caltanix.sdk.account.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class CountryCallingCodeAdapter extends BaseAdapter {
    private List<CountryCallingCodeBean> list;
    private Context context;

    public CountryCallingCodeAdapter(List<CountryCallingCodeBean> list, Context context) {
        // A null list becomes an empty one, so getCount and getView never touch null; a non-null
        // list is kept as the same object, not copied.
        this.list = list == null ? new ArrayList<CountryCallingCodeBean>() : list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        if (null != list)
            return list.get(i);
        else
            return null;
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids are not stable when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // For example, a bean with country_name "Chile" and csc "56" displays as "Chile+56".
        CountryCallingCodeBean bean = list.get(i);
        ViewHodler hodler;

        // The row is inflated and its holder created only when there is no recycled view;
        // otherwise the holder cached in the tag saves another findViewById.
        if (view == null) {
            hodler = new ViewHodler();
            view = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId(context,"fp__country_calling_code_item"), null);
            hodler.textView = view.findViewById(ResourceUtils.getId(context,"fp__countrycalling_code_tv"));
            view.setTag(hodler);
        } else {
            hodler = (ViewHodler) view.getTag();
        }

        //显示国家名称及国家号码
        hodler.textView.setText(bean.country_name + "+" + bean.csc);
        return view;
    }

    class ViewHodler {
        TextView textView;
    }

}
