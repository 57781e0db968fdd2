package com.melnetor.aphone.car;

import com.melnetor.aphone.BaseActivity;

public class DurationSelActivity extends BaseActivity {
}
