/*
 * Shows contacts with a photo, name and phone number, and narrows the list through an
 * android.widget.Filter. The full list is kept unchanged, and getItemCount and onBindViewHolder
 * read only the filtered list, which publishResults replaces after each filter pass. A tap reports
 * the position within the filtered list together with the contact.
 */
package com.travel.app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import com.squareup.picasso.Picasso;
import com.w38s.data.Contact;

import id.traveldata.android.R;

import java.util.ArrayList;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> implements Filterable
{
	/**
	 * This is the caller's list, which is not copied.
	 */
	private final ArrayList<Contact> allContacts;
	private final OnContactClickListener listener;
	/**
	 * It starts as the same list object as allContacts, so nothing is filtered out until a filter
	 * pass runs.
	 */
	private ArrayList<Contact> filteredContacts;

	public interface OnContactClickListener
	{
		void onContactClick(int pos, Contact contact);
	}

	public ContactAdapter(ArrayList<Contact> items, OnContactClickListener listener)
	{
		allContacts = items;
		filteredContacts = items;
		this.listener = listener;
	}

	@Override
	public void onBindViewHolder(ContactViewHolder holder, final int position)
	{
		final Contact contact = filteredContacts.get(position);

		// A null or empty photo URL shows the default user icon. Otherwise Picasso loads the URL
		// into the circular view.
		if(contact.getPhotoUrl() == null || contact.getPhotoUrl().isEmpty())
		{
			holder.icon.setImageResource(R.drawable.user_circle);
		}
		else
		{
			Picasso.get().load(contact.getPhotoUrl()).into(holder.icon);
		}

		holder.name.setText(contact.getName());
		holder.phoneNumber.setText(contact.getPhoneNumber());

		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The position is the contact's index in the filtered list, not in the full list.
				listener.onContactClick(position, contact);
			}
		});
	}

	@Override
	public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater
				.from(parent.getContext())
				.inflate(R.layout.contact_list, parent, false);
		return new ContactViewHolder(view);
	}

	static class ContactViewHolder extends RecyclerView.ViewHolder
	{
		CircleImageView icon;
		TextView name, phoneNumber;

		ContactViewHolder(View itemView)
		{
			super(itemView);

			icon = itemView.findViewById(R.id.icon);
			name = itemView.findViewById(R.id.name);
			phoneNumber = itemView.findViewById(R.id.phoneNumber);
		}
	}

	@Override
	public int getItemCount()
	{
		return filteredContacts.size();
	}

	@Override
	public Filter getFilter()
	{
		// Each call returns a new Filter. performFiltering runs off the main thread, and
		// publishResults runs on the main thread.
		return new Filter()
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				ArrayList<Contact> filtered = new ArrayList<>();

				String search = constraint.toString();
				// An empty query returns the full list itself, not a copy.
				if(search.isEmpty())
				{
					filtered = allContacts;
				}
				else
				{
					for(Contact row : allContacts)
					{
						// Names are matched case-insensitively, but phone numbers are matched as
						// an exact substring. For example, "ann" matches "Joanne", and "0812"
						// matches "081234567".
						if(row.getName().toLowerCase().contains(search.toLowerCase()) || row.getPhoneNumber().contains(search))
						{
							filtered.add(row);
						}
					}
				}

				FilterResults filterResults = new FilterResults();
				filterResults.values = filtered;

				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// Replaces the shown list and rebinds every row, because the positions may all
				// have changed.
				filteredContacts = (ArrayList<Contact>) results.values;
				notifyDataSetChanged();
			}
		};
	}
}
