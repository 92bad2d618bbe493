package com.tormero.fpsmanager.adb;
// SKELETON: to be filled (issue 3)
public class PairActivity extends android.app.Activity {}
