package com.melnetor.aphone.fav;

import com.melnetor.aphone.BaseActivity;

public class SelectAddrActivity extends BaseActivity {
}
