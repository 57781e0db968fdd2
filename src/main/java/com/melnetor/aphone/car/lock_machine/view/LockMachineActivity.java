package com.melnetor.aphone.car.lock_machine.view;

import com.melnetor.aphone.BaseActivity;

public class LockMachineActivity extends BaseActivity {
}
