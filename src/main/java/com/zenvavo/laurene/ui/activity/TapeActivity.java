package com.zenvavo.laurene.ui.activity;

import com.zenvavo.laurene.ui.activity.general.BaseActivity;

/**
 * SKELETON.
 */
public class TapeActivity extends BaseActivity {
}
