package com.lorsalix.petlove.view.card;

import android.widget.BaseAdapter;

import com.lorsalix.petlove.post.ResourceCache;

import java.util.ArrayList;

/**
 * Base for list adapters that also expose their backing list, item removal and presenter lookup by
 * id.
 */
public abstract class ItemListAdapter extends BaseAdapter {
    private ResourceCache presenter;
    private boolean loading;
    private boolean enabled;

    /**
     * 构造函数
     */
    protected ItemListAdapter() {
        // loading and enabled are only stored here, and callers decide what they mean.
        loading = false;
        enabled = true;
    }

    /**
     * 设置加载状态
     *
     * @param loading   是否正在加载中
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * 返回加载状态
     *
     * @return      加载状态
     */
    public boolean isLoading() {
        return loading;
    }

    /**
     * 设置数据绑定状态
     *
     * @param enabled   是否启用数据绑定
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 返回数据绑定状态
     *
     * @return    数据绑定状态
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 查找内容呈现器
     *
     * @param id    内容呈现器 ID
     * @return      内容呈现器，没有则为 null
     */
    public abstract ResourceCache findPresenter(String id);

    /**
     * 获取数据源
     *
     * @return 数据
     */
    public abstract ArrayList getItems();

    /**
     * 移除指定数据项
     *
     * @param position 待移除数据项位置
     */
    public abstract void removeItem(int position);
}
