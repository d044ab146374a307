/*
 * Reuses WebViewActivity and changes only which address is loaded.
 */
package com.obsazo.nymfz.seemove;

/**
 * 演员或角色的介绍:"url"是整行的url,打开"position"处的那一个
 */
public class RoleOrStarInfoActivity extends WebViewActivity {

    @Override
    protected String getUrl() {
        // A missing position falls back to 0; a missing list or an index outside it throws.
        return getIntent().getStringArrayListExtra("url")
                .get(getIntent().getIntExtra("position", 0));
    }
}
