/*
 * Plain ImageView subclass that adds no behaviour and is built only from a Context.
 */
package com.obsazo.nymfz.ui;

import android.content.Context;
import android.widget.ImageView;

/**
 * 演员和角色的缩略图
 */
public class MImageView extends ImageView {

    public MImageView(Context context) {
        super(context);
    }
}
