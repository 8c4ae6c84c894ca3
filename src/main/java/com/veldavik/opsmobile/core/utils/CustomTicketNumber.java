package com.veldavik.opsmobile.core.utils;

import android.content.Context;

import java.math.BigInteger;

import org.json.JSONObject;

public class CustomTicketNumber {
  public static final String TAG = "CustomTicketNumber";
  public static String get(Context context, String ticketNumber){
    String num = null;
    try {
      num = get(context, new BigInteger(ticketNumber));
    }
    catch(NumberFormatException nfe) {
      num = ticketNumber;
    }
    catch (Exception e) {
      PLog.logException(TAG, e);
      num = ticketNumber + "";
    }
    return num;
  }

  public static String get(Context context, BigInteger ticketNumber){
    String num = ticketNumber + "";
    try {
      String locationSettings = ApplicationSettings.getCustomTicketNumbering(context);
      if(locationSettings == null || locationSettings.equals("")){
        return num;
      }
      JSONObject ticketNumberingSettings = new JSONObject(locationSettings);
      BigInteger startVal = BigInteger.valueOf(ticketNumberingSettings.optInt("startval" , 0));
      int padding = ticketNumberingSettings.optInt("padding", 0);
      String prefix = ticketNumberingSettings.optString("prefix" , "");
      String suffix = ticketNumberingSettings.optString("suffix", "");
      int leadingAlpha = ticketNumberingSettings.optInt("leadingalpha", 0);
      int asciiOffset = ticketNumberingSettings.optInt("asciioffset", 0);

      //count the ticket number from the configured start value
      ticketNumber = ticketNumber.abs().subtract(startVal);
      num = padding > 0 ? String.format("%0" + padding + "d", ticketNumber) : ticketNumber.toString();

      //leadingAlpha means to create the leading alpha or not
      //asciiOffset is added to the first digit to turn it into a character

      //if leading alpha is enabled at all, generate the alpha number
      if(leadingAlpha > 0){
        int n = Integer.parseInt(num.substring(0,1)) + asciiOffset;
        String alpha = (char)n + "";
        num = alpha + num.substring(1, num.length());
      }

      num = prefix + num + suffix;
    }
    catch(Exception e){
      PLog.logException(TAG, e);
    }

    return num;
  }

}
