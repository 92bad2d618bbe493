package com.tormero.fpsmanager;
// SKELETON: to be filled
public class BoostActivity extends android.app.Activity {}
