package com.tormero.fpsmanager;
// SKELETON: to be filled
public class DnsTestActivity extends android.app.Activity {}
