package com.tormero.fpsmanager;
// SKELETON: to be filled
public class RecordActivity extends android.app.Activity {}
