/*
 * Builds the list of user-defined ticket fields to print. The field settings come from
 * ApplicationSettings as a JSON array in which each entry names a key, label, order and print
 * flag. Entries whose print flag is 0 are dropped. The rest take their value from the ticket's
 * userDef field that matches the key, and the list is sorted by order before it is returned.
 */
package com.veldavik.opsmobile.printer;

import android.content.Context;

import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDefs 
{
    /**
     * Any parse or lookup failure is logged and ends the loop early. Entries built before the
     * failure are still sorted and returned, so the result is never null but may be partial or
     * empty.
     */
    public static ArrayList<SimpleUserDefPrintObject> getFormattedUserDefs(Context context, PrintableTicket ticket)
    {
        ArrayList<SimpleUserDefPrintObject> pos = new ArrayList<SimpleUserDefPrintObject>();
    	try
    	{
    		JSONArray udisp = new JSONArray(ApplicationSettings.getUserDef(context));
            if (udisp.length() > 0)
            {
        		for (int loop = 0; loop < udisp.length(); loop++)
                {
        			JSONObject entry = udisp.getJSONObject(loop);
        			
        			SimpleUserDefPrintObject po = new SimpleUserDefPrintObject();
        			int key = entry.getInt("key");
                    po.label = entry.getString("label");
                    // The sort key is stored as text, but ordering compares it as a number: an
                    // order of 2 sorts before 10.
                    po.sort = "" + entry.getInt("order");
                    int show = entry.getInt("print");
                    boolean showThis = show != 0;
                    // Hidden entries get an empty value but are never added, because the add call
                    // sits only in the shown branch.
                    if (!showThis)
                    {
                    	po.value = "";
                    }
                    else
                    {
                    	// Keys 1 to 10 map to userDef1 to userDef10; any other key leaves value
                    	// null, yet the entry is still added. Example: key 3 with print 1 yields
                    	// ticket.userDef3 under its label.
                    	if (key == 1)
                		{
                			po.value = ticket.userDef1;
                		}
                		else if (key == 2)
                        {
                			po.value = ticket.userDef2;
                        }
                		else if (key == 3)
                        {
                			po.value = ticket.userDef3;
                        }
                		else if (key == 4)
                        {
                			po.value = ticket.userDef4;
                        }
                		else if (key == 5)
                        {
                			po.value = ticket.userDef5;
                        }
                		else if (key == 6)
                        {
                			po.value = ticket.userDef6;
                        }
                		else if (key == 7)
                        {
                			po.value = ticket.userDef7;
                        }
                		else if (key == 8)
                        {
                			po.value = ticket.userDef8;
                        }
                		else if (key == 9)
                        {
                			po.value = ticket.userDef9;
                        }
                		else if (key == 10)
                        {
                			po.value = ticket.userDef10;
                        }
                    	
                    	pos.add(po);
                    }
                }
            }
    	}
    	catch (Exception e)
    	{
    		PLog.logException("UserDefs", e);
    	}
    	Collections.sort(pos, new SimpleUserDefPrintObjectComparator());
        return pos;
    }
    
    /**
     * One printable field. value may be null for an unmapped key; sort always holds the decimal
     * text of an integer order, so the comparator can parse it.
     */
    public static class SimpleUserDefPrintObject
    {
        public String value;
        public String label;
        public String sort;
    }
    
    /**
     * Orders sort ascending and equal orders compare as 0; Collections.sort is stable, so ties
     * keep their JSON order.
     */
    protected static class SimpleUserDefPrintObjectComparator implements Comparator<SimpleUserDefPrintObject>
    {
        public int compare( SimpleUserDefPrintObject o1,  SimpleUserDefPrintObject o2) 
        {
            // The keys are compared as numbers, so "9" sorts before "10".
            return Integer.valueOf(o1.sort).compareTo(Integer.valueOf(o2.sort));
        }
    }
}
