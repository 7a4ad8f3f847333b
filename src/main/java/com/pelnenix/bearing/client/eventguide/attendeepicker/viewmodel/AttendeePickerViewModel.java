/*
 * Keeps the attendee choices for a picker screen: a fixed array given at construction, plus a list
 * the user adds to and removes from. Each change updates the list first and then updates the
 * attached view, if there is one. The selected list is saved to and restored from a Bundle, so
 * restoreData should run before restoreViews rebuilds the view.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerView;
import com.pelnenix.bearing.client.model.Attendee;

import java.util.ArrayList;
import java.util.List;

public class AttendeePickerViewModel {
    public static String SELECTED_ATTENDEES = "selectedAttendees";
    public static String IMMUTABLE_ATTENDEES = "immutableAttendees";

    ArrayList<Attendee> selectedAttendees= new ArrayList<Attendee>();;
    Attendee[] immutableAttendees;
    AttendeePickerView view;

    public AttendeePickerViewModel(Attendee[] immutableAttendees) {
        this.immutableAttendees = immutableAttendees;
    }

    /**
     * Fixed idents come first, then selected ones, each in stored order; duplicates are not
     * filtered out.
     */
    public List<String> getAttendeesIdent(){
        List<String> idents=new ArrayList<String>();
        if (immutableAttendees!=null) {
            for (Attendee attendee : immutableAttendees) {
                idents.add(attendee.getIdent());
            }
        }
        for(Attendee attendee:selectedAttendees){
            idents.add(attendee.getIdent());
        }
        return idents;
    }

    public ArrayList<Attendee> getSelectedAttendees(){
        return selectedAttendees;
    }

    /**
     * There is no duplicate check here; once the cap is reached the attendee is not added and a
     * short toast is shown instead.
     */
    public void addAttendee(Attendee attendee){
        if(allowMoreInvitees()) {
            selectedAttendees.add(attendee);
            if (view != null) {
                view.addAttendeeToView(attendee, true);
                view.clearSearchView();
            }
        }else{
            Toast.makeText(ApplicationDelegate.getContext(),
                    R.string.schedule_add_invitees_errors_max_reached, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The first argument is the row widget handed back to the picker view, which is a different
     * object from the view field.
     */
    public void removeAttendee(View view, Attendee invitee) {
        selectedAttendees.remove(invitee);
        if(this.view!=null) {
            this.view.removeAttendeeFromView(view);
            this.view.reloadList();
        }
    }

    public void onAttachView(AttendeePickerView View) {
        this.view = View;
    }

    public void onDetachView() {
        this.view = null;
    }

    public void restoreData(Bundle savedState) {
        if(savedState!=null) {
            // This can return null if the key is absent, which the next check replaces with an
            // empty list.
            selectedAttendees = savedState.getParcelableArrayList(SELECTED_ATTENDEES);
        }
        if(selectedAttendees==null){
            selectedAttendees=new ArrayList<Attendee>();
        }
    }

    public void restoreViews() {
        if(view!=null){
            if(immutableAttendees!=null) {
                for (Attendee attendee : immutableAttendees) {
                    view.addAttendeeToView(attendee, false);
                }
            }
            // The flag is true for selected attendees and false for fixed ones above.
            for(Attendee attendee:selectedAttendees){
                view.addAttendeeToView(attendee, true);
            }
        }
    }

    public void saveData(Bundle savedState) {
        savedState.putParcelableArrayList(SELECTED_ATTENDEES, selectedAttendees);
    }

    // Fixed and selected attendees together may not exceed nine
    private boolean allowMoreInvitees(){
        int totalInvitees=0;
        if(immutableAttendees!=null){
            totalInvitees+=immutableAttendees.length;
        }
        if(selectedAttendees!=null){
            totalInvitees+=selectedAttendees.size();
        }
        // For example, 3 fixed plus 5 selected gives 8, which allows one more; at 9 the answer is
        // false.
        return totalInvitees<9?true:false;
    }
}
