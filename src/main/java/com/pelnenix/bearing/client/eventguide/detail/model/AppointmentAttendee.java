/*
 * Holds one person on an appointment: display fields, their invitation state, and whether the
 * entry is the viewer. An instance is made through the Builder or read back from a Parcel through
 * CREATOR. writeToParcel and the protected Parcel constructor share one field order, with the
 * state sent as its string value or as an empty string when there is none. getTitleAndCompany
 * joins title and company into one display line.
 */
package com.pelnenix.bearing.client.eventguide.detail.model;

import android.databinding.ObservableField;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

/**
 * This is a data wrapper class for Appointment Attendees
 */
public class AppointmentAttendee implements Parcelable{
    /**
     * Public so that data binding can observe it; it stays null when no state was set or parceled.
     */
    public ObservableField<ScheduleItemInvitee.State> appointmentState = new ObservableField<>();
    private String avatarUrl;
    private String name;
    private String initials;
    private String title;
    private String company;
    private String detailUrl;
    private boolean isSelf;


    /**
     * Lets Android rebuild attendees, and is what Appointment passes to readTypedList for its two
     * lists.
     */
    public static final Parcelable.Creator<AppointmentAttendee> CREATOR = new Parcelable.Creator<AppointmentAttendee>() {
        @Override
        public AppointmentAttendee createFromParcel(Parcel source) {
            return new AppointmentAttendee(source);
        }

        @Override
        public AppointmentAttendee[] newArray(int size) {
            return new AppointmentAttendee[size];
        }
    };
    /**
     * Reads the values in the same order writeToParcel writes them, with isSelf last; changing one
     * method without the other shifts every later value.
     */
    protected AppointmentAttendee(Parcel source) {
        this.avatarUrl = source.readString();
        this.name = source.readString();
        this.initials = source.readString();
        this.title = source.readString();
        this.company = source.readString();
        this.detailUrl = source.readString();
        String appointmentStateString = source.readString();
        // An empty string means no state was written, so the observable stays null.
        if(!TextUtils.isEmpty(appointmentStateString)) {
            this.appointmentState.set(ScheduleItemInvitee.State.from(appointmentStateString));
        }
        this.isSelf = source.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.avatarUrl);
        dest.writeString(this.name);
        dest.writeString(this.initials);
        dest.writeString(this.title);
        dest.writeString(this.company);
        dest.writeString(this.detailUrl);
        // A null state becomes an empty string, which the reading constructor maps back to null.
        if(appointmentState.get() != null) {
            dest.writeString(this.appointmentState.get().value());
        } else {
            dest.writeString("");
        }
        // Written as one byte, 1 for true and 0 for false, and read back as true for any nonzero
        // byte.
        dest.writeByte((byte) (this.isSelf ? 1 : 0));
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getName(){
        return name;
    }

    public String getInitials(){
        return initials;
    }

    /**
     * Skips null or empty parts. Title "Director" with company "Sales Group" gives "Director,
     * Sales Group". Only a company gives just the company, and neither gives an empty string.
     */
    public String getTitleAndCompany(){
        StringBuilder result = new StringBuilder();
        if(!TextUtils.isEmpty(title)){
            result.append(title);
        }
        if(!TextUtils.isEmpty(company)){
            // The separator goes in only when a title was already appended, so a lone company
            // never starts with a comma.
            if(result.length() > 0){
                result.append(", ");
            }
            result.append(company);
        }
        return result.toString();
    }

    public String getDetailUrl(){
        return detailUrl;
    }

    public boolean isSelf() {
        return isSelf;
    }

    /**
     * Copies each Builder value as it is; nothing is checked, so unset fields stay null or false.
     */
    public AppointmentAttendee(Builder builder){
        this.avatarUrl = builder.avatarUrl;
        this.name = builder.name;
        this.initials = builder.initials;
        this.title = builder.title;
        this.company = builder.company;
        this.detailUrl = builder.detailUrl;
        this.appointmentState.set(builder.appointmentState);
        this.isSelf = builder.isSelf;
    }

    /**
     * Every field is optional. Strings and state default to null and isSelf to false; each build()
     * call makes a new instance.
     */
    public static class Builder {
        //Optional parameters
        private String avatarUrl;
        private String name;
        private String initials;
        private String title;
        private String company;
        private String detailUrl;
        private ScheduleItemInvitee.State appointmentState;
        private boolean isSelf;

        public AppointmentAttendee build(){
            return new AppointmentAttendee(this);
        }

        public Builder avatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder initials(String initials){
            this.initials = initials;
            return this;
        }

        public Builder title(String title){
            this.title = title;
            return this;
        }

        public Builder company(String company) {
            this.company = company;
            return this;
        }

        public Builder detailUrl(String detailUrl) {
            this.detailUrl = detailUrl;
            return this;
        }

        public Builder appointmentState(ScheduleItemInvitee.State appointmentState) {
            this.appointmentState = appointmentState;
            return this;
        }

        public Builder isSelf(boolean isSelf) {
            this.isSelf = isSelf;
            return this;
        }
    }
}
