/*
 * Adapts a list of post items to card views, with one CardBase holder per row, for either a
 * swipe-back activity or a fragment. getView reuses a recycled row only when its stored card type
 * matches the row's type. Otherwise it creates a holder for that type, lets the holder build the
 * view, and tags the view with holder and type. Subclasses supply presenter lookup and may
 * override removeItem.
 */
package com.lorsalix.petlove.view.card;

import android.view.View;
import android.view.ViewGroup;

import com.lorsalix.petlove.R;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.ResourceCache;
import com.lorsalix.petlove.view.BaseFragment;
import com.lorsalix.petlove.view.SwipeBackActivity;

import java.util.ArrayList;

public abstract class CardListAdapter extends ItemListAdapter {
    /**
     * Held by reference, so the owner's changes appear after notifyDataSetChanged.
     */
    private ArrayList<? extends PostApi.BaseItem> items;
    /**
     * Each constructor sets only one of these two. getView passes listener when it is set,
     * otherwise pFragment.
     */
    private SwipeBackActivity listener;
    private BaseFragment pFragment;

    /**
     * 构造函数
     *
     * @param items     数据集
     * @param listener  事件回调
     */
    public CardListAdapter(ArrayList<? extends PostApi.BaseItem> items, SwipeBackActivity listener) {
        super();
        this.items = items;
        this.listener = listener;
    }

    /**
     * 构造函数
     *
     * @param items     数据集
     * @param pFragment  事件回调
     */
    public CardListAdapter(ArrayList<? extends PostApi.BaseItem> items, BaseFragment pFragment) {
        super();
        this.items = items;
        this.pFragment = pFragment;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardBase.CardType type = CardBase.CardType.fromValue(getItemViewType(position));
        CardBase holder = null;
        if (convertView == null || convertView.getTag(R.id.tag_item_type) != type) {
            // 设置 removeItem 回调
            if(listener != null){
                holder = CardBase.create(type, listener);
            }else {
                holder = CardBase.create(type, pFragment);
            }
            holder.setAdapter(this);
            convertView = holder.createView(convertView, parent);
            convertView.setTag(R.id.tag_item_holder, holder);
            convertView.setTag(R.id.tag_item_type, type);
        }
        else {
            holder = (CardBase) convertView.getTag(R.id.tag_item_holder);
        }
        holder.setPosition(position);
        holder.bind(items.get(position));
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // COUNT's value is the number of view types, so every value returned by typeOf must be
        // below it.
        return CardBase.CardType.COUNT.getValue();
    }

    @Override
    public int getItemViewType(int position) {
        return CardBase.typeOf(items.get(position)).getValue();
    }

    @Override
    public ArrayList getItems() {
        return items;
    }

    @Override
    public void removeItem(int position) {}

    @Override
    public abstract ResourceCache findPresenter(String id);
}
