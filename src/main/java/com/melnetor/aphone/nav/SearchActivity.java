package com.melnetor.aphone.nav;

import com.melnetor.aphone.BaseActivity;

public class SearchActivity extends BaseActivity {
}
