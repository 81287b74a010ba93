/*
 * Binds a list of items to rows built from a caller-supplied layout, each showing a label and a
 * bitmap icon. New rows are inflated once and keep their views in a ViewHolder tag; recycled rows
 * reuse that holder. Labels get a bold asset font, and their text size is reduced on screens
 * flagged as non-standard density.
 */
package com.gardetix.modelo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.CifraUtils;
import app.res.ViewIds;

import java.util.ArrayList;

public class IconTextAdapter extends ArrayAdapter {

	 private ArrayList items;
	 private int layoutResource;
	 private Context context;

	 public IconTextAdapter(Context context, int layoutResource, ArrayList items) { 
	  super(context, layoutResource, items);
	  this.layoutResource = layoutResource; 
	  this.context = context;
	  this.items = items;
	 }

	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) { 
	  View view = convertView;
	  ViewHolder holder;
	  // The typeface is read from the app's assets on every getView call, including for recycled
	  // rows, although only newly inflated rows use it.
	  Typeface tf = Typeface.createFromAsset(context.getAssets() , "fonts/san_francisco.otf");
	  if ( view == null ) {
	   // The context is cast to Activity to reach its layout inflater, so this adapter must be
	   // built with an Activity context.
	   view = ((Activity)context).getLayoutInflater().inflate(layoutResource, parent, false);
	   holder = new ViewHolder();
	   holder.title = (TextView) view.findViewById(ViewIds.item_label);
	   holder.title.setTypeface(tf, Typeface.BOLD);
	   // The size override happens only when a row is first inflated; recycled rows keep the size
	   // they were given then.
	   if (CifraUtils.isNonStandardDensity(context)) {
		   holder.title.setTextSize(16);
	   }
	   holder.image = (ImageView) view.findViewById(ViewIds.item_icon);
	   view.setTag(holder);
	  } else  {
	   holder = (ViewHolder) view.getTag();
	  }
	 
	  // Every element of items must be a BitmapLabel, or this cast throws.
	  BitmapLabel item = (BitmapLabel) items.get(position);
	  holder.title.setText(item.getLabel());
	  holder.image.setImageBitmap(item.getBitmap());
	 
	  return view; 
	 }

	 static class ViewHolder {
	  TextView title;
	  ImageView image;
	 }
	}
