/*
 * Maps layout resource ids to generated data-binding classes: getLayoutId turns a view tag string
 * into a layout id, and getDataBinder uses such an id to choose which binding's bind method wraps
 * an inflated view. Unrecognised input gets a sentinel, 0 for a tag and null for a binding. The
 * layouts listed in the two switch statements must match, because a layout that appears only in
 * getLayoutId yields an id that getDataBinder cannot bind. The class holds no state, so the
 * methods can be called in any order.
 */
package android.databinding;

import android.view.View;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.databinding.AppointmentDetailRowAttendeesBinding;
import com.pelnenix.bearing.databinding.AttendeeChipLayoutBinding;
import com.pelnenix.bearing.databinding.AttendeePickerLayoutBinding;
import com.pelnenix.bearing.databinding.AttendeesListItemBinding;
import com.pelnenix.bearing.databinding.DialogEditCustomScheduleEventBinding;
import com.pelnenix.bearing.databinding.InvitationsListItemBinding;
import com.pelnenix.bearing.databinding.ListItemMyContactPendingContactBinding;
import com.pelnenix.bearing.databinding.LoginPromptBinding;
import com.pelnenix.bearing.databinding.SocialPostActivityBinding;
import com.pelnenix.bearing.databinding.SocialPostPhotoFragmentBinding;
import com.pelnenix.bearing.databinding.ViewAppointmentDetailMainSectionBinding;

 class DataBinderMapper {
    final static int TARGET_MIN_SDK = 22;




    /**
     * Each case passes the view and the binding component to that layout's generated bind method
     * and returns the result directly. An id with no case, including the 0 that getLayoutId
     * returns for unknown tags, falls through to null. Callers must treat null as meaning the
     * layout has no binding here.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        switch(layoutId) {
                case R.layout.appointment_detail_row_attendees:
                    return AppointmentDetailRowAttendeesBinding.bind(view, bindingComponent);
                case R.layout.attendee_chip_layout:
                    return AttendeeChipLayoutBinding.bind(view, bindingComponent);
                case R.layout.attendee_picker_layout:
                    return AttendeePickerLayoutBinding.bind(view, bindingComponent);
                case R.layout.attendees_list_item:
                    return AttendeesListItemBinding.bind(view, bindingComponent);
                case R.layout.dialog_edit_custom_schedule_event:
                    return DialogEditCustomScheduleEventBinding.bind(view, bindingComponent);
                case R.layout.invitations_list_item:
                    return InvitationsListItemBinding.bind(view, bindingComponent);
                case R.layout.list_item_my_contact_pending_contact:
                    return ListItemMyContactPendingContactBinding.bind(view, bindingComponent);
                case R.layout.login_prompt:
                    return LoginPromptBinding.bind(view, bindingComponent);
                case R.layout.social_post_activity:
                    return SocialPostActivityBinding.bind(view, bindingComponent);
                case R.layout.social_post_photo_fragment:
                    return SocialPostPhotoFragmentBinding.bind(view, bindingComponent);
                case R.layout.view_appointment_detail_main_section:
                    return ViewAppointmentDetailMainSectionBinding.bind(view, bindingComponent);
        }
        return null;
    }

    /**
     * The overload that binds several root views returns null for every layout id, so none of
     * these layouts can be bound from more than one root.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
            int layoutId) {
        return null;
    }

    /**
     * A null tag returns 0 at once, before hashCode is called, which avoids a
     * NullPointerException. 0 is also the result for any tag that no case matches.
     */
    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        // The switch on the hash narrows the search to a single case. The equals check inside that
        // case is still required, because different strings can share a hash. Without it, an
        // unrelated tag could be given a layout id.
        final int code = tag.hashCode();
        switch(code) {
            case -1192578640: {
                // Matching is exact, including the "layout/" prefix and the "_0" suffix. For
                // example, "layout/login_prompt_1" fails every equals check and reaches the final
                // return 0.
                if(tag.equals("layout/login_prompt_0")) {
                    return R.layout.login_prompt;
                }
                break;
            }
            case -695689042: {
                if(tag.equals("layout/attendee_chip_layout_0")) {
                    return R.layout.attendee_chip_layout;
                }
                break;
            }
            case -658789542: {
                if(tag.equals("layout/attendees_list_item_0")) {
                    return R.layout.attendees_list_item;
                }
                break;
            }
            case -564931385: {
                if(tag.equals("layout/list_item_my_contact_pending_contact_0")) {
                    return R.layout.list_item_my_contact_pending_contact;
                }
                break;
            }
            case -491699396: {
                if(tag.equals("layout/appointment_detail_row_attendees_0")) {
                    return R.layout.appointment_detail_row_attendees;
                }
                break;
            }
            case -176658772: {
                if(tag.equals("layout/attendee_picker_layout_0")) {
                    return R.layout.attendee_picker_layout;
                }
                break;
            }
            case 340833632: {
                if(tag.equals("layout/social_post_photo_fragment_0")) {
                    return R.layout.social_post_photo_fragment;
                }
                break;
            }
            case 797183689: {
                if(tag.equals("layout/view_appointment_detail_main_section_0")) {
                    return R.layout.view_appointment_detail_main_section;
                }
                break;
            }
            case 1908652978: {
                if(tag.equals("layout/social_post_activity_0")) {
                    return R.layout.social_post_activity;
                }
                break;
            }
            case 1961371950: {
                if(tag.equals("layout/dialog_edit_custom_schedule_event_0")) {
                    return R.layout.dialog_edit_custom_schedule_event;
                }
                break;
            }
            case 2001704987: {
                if(tag.equals("layout/invitations_list_item_0")) {
                    return R.layout.invitations_list_item;
                }
                break;
            }
        }
        // Reached when the hash matches no case label, or when it matches a label but equals fails
        // and the case breaks out.
        return 0;
    }

    public DataBinderMapper() {
    }
}
