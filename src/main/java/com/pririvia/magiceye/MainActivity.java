/*
 * Both launcher buttons call f_catagoryclick, which opens CatagoryActivity with isVirtualImage
 * true only for bt_magiceye; any other view id gives false, the illusion category.
 */
package com.pririvia.magiceye;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Launcher: one button for each category.
 */
public class MainActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}
	
	public void f_catagoryclick(View v)
	{
		startActivity(new Intent(getApplicationContext(), CatagoryActivity.class)
				.putExtra("isVirtualImage", v.getId() == R.id.bt_magiceye));
	}
}
