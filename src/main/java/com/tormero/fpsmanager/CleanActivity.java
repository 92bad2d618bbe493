package com.tormero.fpsmanager;
// SKELETON: to be filled
public class CleanActivity extends android.app.Activity {}
