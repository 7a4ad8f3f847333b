/*
 * Renders each Scan as a list row from the list_item_lead_scan layout, reusing rows the list hands
 * back. A row shows the raw scanned code when the scan has no first, last or organization name.
 * Otherwise it shows a name line and, when there is room for it, an organization line. Every row
 * also gets an uploaded or pending icon with matching help text, chosen by isUploaded().
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.model.Scan;

class ScansAdapter extends ArrayAdapter<Scan> {
    public ScansAdapter(Context context) {
        // ArrayAdapter(Context, int) starts with an empty item list, so rows appear only after
        // scans are added to the adapter.
        super(context, R.layout.list_item_lead_scan);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row keeps the visibility its previous scan left. That is why every branch below
        // sets the visibility of the raw-code, name and organization views.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_lead_scan, parent, false);
        }

        ImageView uploadStatus = (ImageView) convertView.findViewById(R.id.list_item_lead_status_image);
        TextView rawCode = (TextView) convertView.findViewById(R.id.raw_code);
        TextView helpText = (TextView) convertView.findViewById(R.id.scan_status_help_text);
        TextView firstLastName = (TextView) convertView.findViewById(R.id.lead_first_last_name);
        TextView organizationName = (TextView) convertView.findViewById(R.id.lead_organization_name);
        Scan scan = getItem(position);

        // Raw-code mode needs all three fields to be null. A first or last name that is empty but
        // not null still takes the name branch.
        if (scan.getFirstName() == null && scan.getLastName() == null && scan.getOrganizationName() == null) {
            rawCode.setText(scan.getRawCode());
            rawCode.setVisibility(View.VISIBLE);
            firstLastName.setVisibility(View.GONE);
            organizationName.setVisibility(View.GONE);
        } else {
            String firstLastNameText = "";
            if (scan.getFirstName() != null) {
                firstLastNameText = scan.getFirstName();
            }
            if (scan.getLastName() != null) {
                // The space is added only after a non-empty first name. First "X" with last "Y"
                // gives "X Y", while last "Y" alone gives "Y".
                if (!firstLastNameText.equals(""))
                    firstLastNameText = firstLastNameText + " ";
                firstLastNameText = firstLastNameText + scan.getLastName();
            }
            if (!firstLastNameText.equals("")) {
                firstLastName.setText(firstLastNameText);
                firstLastName.setVisibility(View.VISIBLE);
            } else {
                firstLastName.setVisibility(View.GONE);
            }
            if (scan.getOrganizationName() != null) {
                // With only an organization, say "Z", the name line shows "Z" and the organization
                // line is hidden, so "Z" is not shown twice.
                if (firstLastNameText.equals("")) {
                    // Without a person name, the organization takes the name line
                    firstLastName.setText(scan.getOrganizationName());
                    firstLastName.setVisibility(View.VISIBLE);
                    organizationName.setVisibility(View.GONE);
                } else {
                    organizationName.setText(scan.getOrganizationName());
                    organizationName.setVisibility(View.VISIBLE);
                }
            } else {
                organizationName.setVisibility(View.GONE);
            }
            rawCode.setVisibility(View.GONE);
        }
        // The icon and help text are set on every call, so a reused row never keeps the previous
        // scan's upload status.
        if (scan.isUploaded()) {
            uploadStatus.setImageResource(R.drawable.lead_uploaded);
            helpText.setText(com.pelnenix.bearing.R.string.lead_scanning_scan_item_upload_status_text);
        } else {
            uploadStatus.setImageResource(R.drawable.lead_pending);
            helpText.setText(com.pelnenix.bearing.R.string.lead_scanning_scan_item_upload_status_no_connection_text);
        }
        return convertView;
    }
}
