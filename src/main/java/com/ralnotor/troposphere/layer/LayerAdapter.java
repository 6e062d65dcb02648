/*
 * Exposes LayerView's page list to the pager, with each item being a LayerPage. A page's container
 * view is built lazily by prepareView and is added to the pager only when it has no parent.
 * destroyItem does nothing, so page views stay attached until something else removes them.
 */
package com.ralnotor.troposphere.layer;

import android.view.View;
import android.view.ViewGroup;

class LayerAdapter extends LayerPager.LayerAdapter
{
    private LayerView mLayerView;

    LayerAdapter(LayerView view)
    {
        mLayerView = view;
    }

    @Override
    public int getCount()
    {
        return mLayerView.mPages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == ((LayerPage)object).container;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        LayerPage page = mLayerView.mPages.get(position);
        View view = page.prepareView(container);
        page.htmlView.setBackgroundColor(mLayerView.backgroundColor);
        // prepareView returns the existing container for a page it already built, which may still
        // be attached.
        if (view.getParent() == null)
            container.addView(view);
        return page;
    }

    @Override
    public boolean isViewFromAdapter(View view)
    {
        for (LayerPage page: mLayerView.mPages)
            if (page.container == view)
                return true;
        return false;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
    }
}
