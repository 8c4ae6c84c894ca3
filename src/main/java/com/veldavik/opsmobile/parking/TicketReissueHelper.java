/*
 * Builds a Bundle of extras from an existing ticket so a new ticket can be started pre-filled with
 * its vehicle, zone, violation and user-defined fields. Chalking details are copied when they are
 * given. Notes and images are copied only when the operator settings allow carryover on
 * reissuance. Image paths are filtered down to those whose files still exist.
 */
package com.veldavik.opsmobile.parking;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.veldavik.opsmobile.core.common.ChalkingInfo;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.Ticket;
import com.veldavik.opsmobile.core.utils.TicketUtils;

import java.io.File;
import java.util.ArrayList;

public class TicketReissueHelper {
    public static Bundle duplicate(Context context, Ticket t, ChalkingInfo chalkingInfo) {
        Bundle b = new Bundle();

        // The state is stored as an abbreviation looked up from the ticket's state id, not as the
        // id itself.
        b.putString("stateAbbr", TicketUtils.getStateAbbr(context, t.getStateId()));
        b.putString("lpn", t.getLicense());
        b.putString("vin", t.getVin());
        b.putBoolean("isViolation", t.isViolation);
        // Zone is always flagged present, but space presence is derived: a space number of "0"
        // counts as no space. For example, "0" gives false and "14" gives true.
        b.putBoolean("zoneIdPresent",true);
        b.putInt("zoneId", t.getZoneId());
        b.putBoolean("spaceNumberPresent", !t.getSpaceNumber().equals("0"));
        b.putString("spaceNumber", t.getSpaceNumber());
        b.putInt("violationId", t.getViolationId());
        b.putInt("plateTypeId", t.getPlateTypeId());
        b.putString("internalNotes", t.getInternalNotes());
        b.putInt("makeId", t.getMakeId());
        b.putString("make", t.getMake());
        b.putString("model", t.getModel());
        b.putString("color", t.getColor());
        b.putString("location", t.getLocation());
        b.putString("userDef1", t.getUserDef1());
        b.putString("userDef2", t.getUserDef2());
        b.putString("userDef3", t.getUserDef3());
        b.putString("userDef4", t.getUserDef4());
        b.putString("userDef5", t.getUserDef5());
        b.putString("userDef6", t.getUserDef6());
        b.putString("userDef7", t.getUserDef7());
        b.putString("userDef8", t.getUserDef8());
        b.putString("userDef9", t.getUserDef9());
        b.putString("userDef10", t.getUserDef10());

        // The chalking keys are left out entirely when no chalking info is passed, so readers must
        // treat them as optional.
        if (chalkingInfo != null) {
            b.putString("chalkingMatchDate", chalkingInfo.getChalkingMatchDate());
            b.putString("chalkingMatchTimeLimit", chalkingInfo.getChalkingMatchTimeLimit());
            b.putInt("chalkingMatchDifference", chalkingInfo.getChalkingMatchDifference());
            b.putInt("chalkingMarkId", chalkingInfo.getChalkingMarkId());
        }

        if (OperatorSetting.shouldCarryoverNotesOnReissuance(context)) {
            b.putString("notes", t.getNotes());
        }

        // imagePaths is set only when at least one listed file still exists; an empty result
        // leaves the key absent.
        if (OperatorSetting.shouldCarryoverImagesOnReissuance(context)) {
            ArrayList<String> images = TicketUtils.getImagesForTicketId(context, t.getTicketId());
            images = removeImagesFilesDoesntExist(images);
            if (images.size() > 0) {
                b.putStringArrayList("imagePaths", images);
            }
        }

        return b;
    }

    /**
     * Each entry is parsed as a URI and checked against the file system by its path. Kept entries
     * are the parsed URI's string form, in the original order.
     */
    private static ArrayList<String> removeImagesFilesDoesntExist(ArrayList<String> images) {
        ArrayList<String> correctImages = new ArrayList<>();

        for (int i = 0; i < images.size(); i++) {
            Uri imageUri = Uri.parse(images.get(i));
            File imageFile = new File(imageUri.getPath());
            if (imageFile.exists()) {
                correctImages.add(imageUri.toString());
            }
        }

        return correctImages;
    }
}
