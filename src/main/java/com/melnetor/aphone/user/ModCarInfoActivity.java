package com.melnetor.aphone.user;

import com.melnetor.aphone.BaseActivity;

public class ModCarInfoActivity extends BaseActivity {
}
