/*
 * Holds one appointment's details, its requesters and attendees, and the viewer's own entry among
 * them. An instance comes either from the Builder or from a Parcel through CREATOR, and both paths
 * finish by calling assignSelf. writeToParcel and the Parcel constructor must keep one shared
 * field order. The state travels as its string value, with an empty string for no state. The
 * static getAppointmentStatusHint maps host and invitation facts to a small integer code.
 */
package com.pelnenix.bearing.client.eventguide.detail.model;

import android.databinding.ObservableField;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This is the data wrapper class for Appointment
 */
public class Appointment implements Parcelable{

    /**
     * Lets Android rebuild an Appointment, or an array of them, from a Parcel, for example when it
     * is passed in an Intent or Bundle.
     */
    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>() {

        @Override
        public Appointment createFromParcel(Parcel source) {
            return new Appointment(source);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };
    private String oid;
    private String name;
    private String location;
    private String description;
    private String appointmentType;
    private Date appointmentStartDateTime;
    private Date appointmentEndDateTime;
    private boolean isEditable;
    private boolean isMandatory;
    /**
     * Public so that data binding can observe it; it may hold null when no state was given.
     */
    public ObservableField<ScheduleItemInvitee.State> appointmentState = new ObservableField<>();
    private List<AppointmentAttendee> requesters = new ArrayList<>();
    private List<AppointmentAttendee> attendees = new ArrayList<>();
    /**
     * Derived from the two lists by assignSelf and never parceled itself.
     */
    private AppointmentAttendee self;
    private String note;

    /**
     * Reads the values in exactly the order writeToParcel writes them. A change to either method
     * must be mirrored in the other, or every later value is read into the wrong field. A boolean
     * comes back as true for any nonzero byte.
     */
    public Appointment(Parcel source) {
        this.oid = source.readString();
        this.name = source.readString();
        this.location = source.readString();
        this.description = source.readString();
        this.note = source.readString();
        this.appointmentType = source.readString();
        this.isEditable = source.readByte() != 0;
        this.isMandatory = source.readByte() != 0;
        this.appointmentStartDateTime = (Date) source.readSerializable();
        this.appointmentEndDateTime = (Date) source.readSerializable();
        String appointmentStateString = source.readString();
        // An empty string is what writeToParcel emits for a null state, so in that case the
        // observable is left unset.
        if(!TextUtils.isEmpty(appointmentStateString)) {
            this.appointmentState.set(ScheduleItemInvitee.State.from(appointmentStateString));
        }
        // The requesters are written before the attendees, so they must be read in that order too;
        // readTypedList fills the lists already created at declaration.
        source.readTypedList(requesters, AppointmentAttendee.CREATOR);
        source.readTypedList(attendees, AppointmentAttendee.CREATOR);

        // self is not in the parcel; it is recomputed from the isSelf flags of the restored
        // entries.
        assignSelf();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.oid);
        dest.writeString(this.name);
        dest.writeString(this.location);
        dest.writeString(this.description);
        dest.writeString(this.note);
        dest.writeString(this.appointmentType);
        dest.writeByte((byte) (this.isEditable ? 1 : 0));
        dest.writeByte((byte) (this.isMandatory ? 1 : 0));
        dest.writeSerializable(this.appointmentStartDateTime);
        dest.writeSerializable(this.appointmentEndDateTime);
        // A null state is written as an empty string, so that the reading constructor's isEmpty
        // check turns it back into null.
        if(appointmentState.get() != null) {
            dest.writeString(this.appointmentState.get().value());
        } else {
            dest.writeString("");
        }
        dest.writeTypedList(requesters);
        dest.writeTypedList(attendees);
    }

    public String getOid(){
        return oid;
    }

    public String getName(){
        return name;
    }

    public String getLocation(){
        return location;
    }

    public String getDescription(){
        return description;
    }

    public String getAppointmentType(){
        return appointmentType;
    }

    public boolean isEditable(){
        return isEditable;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public Date getAppointmentStartDateTime(){
        return appointmentStartDateTime;
    }

    public Date getAppointmentEndDateTime(){
        return appointmentEndDateTime;
    }

    public List<AppointmentAttendee> getRequesters(){
        return requesters;
    }

    public List<AppointmentAttendee> getAttendees(){
        return attendees;
    }

    public AppointmentAttendee getSelf(){
        return self;
    }

    /**
     * Searches only the requesters, so the result is independent of whether self was taken from
     * the attendees.
     */
    public boolean isSelfRequester(){
        return findSelfIn(requesters) != null;
    }

    /**
     * The list contents are copied into this object's own ArrayLists. Later changes to the lists
     * handed to the Builder do not alter the appointment, although the attendee objects themselves
     * are shared. A null list leaves an empty list.
     */
    private Appointment(Builder builder){
        this.oid = builder.oid;
        this.name = builder.name;
        this.location = builder.location;
        this.description = builder.description;
        this.note = builder.note;
        this.appointmentType = builder.appointmentType;
        this.appointmentStartDateTime = builder.appointmentStartDateTime;
        this.appointmentEndDateTime = builder.appointmentEndDateTime;
        this.isEditable = builder.isEditable;
        this.isMandatory = builder.isMandatory;
        this.appointmentState.set(builder.appointmentState);
        if(builder.requesters != null) {
            this.requesters.addAll(builder.requesters);
        }
        if(builder.attendees != null) {
            this.attendees.addAll(builder.attendees);
        }
        assignSelf();
    }

    /**
     * The oid is fixed by the constructor; every other setter is optional and chainable. Unset
     * strings, dates and state stay null, and the flags stay false. Each build() call creates a
     * new Appointment from the current values.
     */
    public static class Builder {
        //Mandatory parameters
        private String oid;
        //Optional parameters
        private String name;
        private String location;
        private String description;
        private String note;
        private String appointmentType;
        private Date appointmentStartDateTime;
        private Date appointmentEndDateTime;
        boolean isEditable;
        boolean isMandatory;
        private ScheduleItemInvitee.State appointmentState;
        private List<AppointmentAttendee> requesters;
        private List<AppointmentAttendee> attendees;

        public Appointment build(){
            return new Appointment(this);
        }

        public Builder (String oid) {
            this.oid = oid;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder location(String location){
            this.location = location;
            return this;
        }

        public Builder description(String description){
            this.description = description;
            return this;
        }

        public Builder appointmentStartDateTime(Date appointmentStartDateTime) {
            this.appointmentStartDateTime = appointmentStartDateTime;
            return this;
        }

        public Builder appointmentEndDateTime(Date appointmentEndDateTime) {
            this.appointmentEndDateTime = appointmentEndDateTime;
            return this;
        }

        public Builder editable(boolean isEditable){
            this.isEditable = isEditable;
            return this;
        }

        public Builder mandatory(boolean isMandatory) {
            this.isMandatory = isMandatory;
            return this;
        }

        public Builder appointmentState(ScheduleItemInvitee.State appointmentState) {
            this.appointmentState = appointmentState;
            return this;
        }

        public Builder appointmentRequesters(List<AppointmentAttendee> requesters){
            this.requesters = requesters;
            return this;
        }

        public Builder appointmentAttendees(List<AppointmentAttendee> attendees){
            this.attendees = attendees;
            return this;
        }

        public Builder appointmentType(String appointmentType){
            this.appointmentType = appointmentType;
            return this;
        }
    }

    /**
     * Returns the first entry flagged isSelf, or null for an empty list or when no entry is
     * flagged.
     */
    private AppointmentAttendee findSelfIn(List<AppointmentAttendee> attendees){
        for(AppointmentAttendee appointmentAttendee : attendees){
            if(appointmentAttendee.isSelf()){
                return appointmentAttendee;
            }
        }
        return null;
    }

    /**
     * Attendees are checked before requesters, so a viewer listed in both gets their attendee
     * entry.
     */
    private void assignSelf(){
        this.self = findSelfIn(attendees);
        if(self == null){
            this.self = findSelfIn(requesters);
        }
    }

    /**
     * Status hint codes: 0 no status, 1 host, 2 host without attendees,
     * 3 attendee with pending invitation, 4 attendee with accepted invitation
     */
    public static int getAppointmentStatusHint(int numOfNonDeclinedInvitation, boolean isAppointmentHost, boolean isEditable, ScheduleItemInvitee.State invitationState) {
        // Worked cases: a host with 0 non-declined invitations gets 2, and a host with 3 gets 1. A
        // non-host on a non-editable appointment gets 3 when pending and 4 when accepted. A
        // non-host on an editable appointment gets 0 whatever its state, and so does a declined or
        // null state.
        if (numOfNonDeclinedInvitation == 0 && isAppointmentHost) {
            return 2;
        }

        if (isAppointmentHost) {
            return 1;
        }

        if (!isEditable) {
            if (invitationState == ScheduleItemInvitee.State.PENDING) {
                return 3;
            }
            if (invitationState == ScheduleItemInvitee.State.ACCEPTED) {
                return 4;
            }
        }

        return 0;
    }
}
