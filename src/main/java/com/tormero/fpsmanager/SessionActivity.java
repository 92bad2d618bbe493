package com.tormero.fpsmanager;
// SKELETON: to be filled
public class SessionActivity extends android.app.Activity {}
