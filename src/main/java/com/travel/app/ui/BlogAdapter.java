/*
 * Binds blog posts into cards showing category names, a thumbnail, the title, the date and a
 * comment count, and opens a single-post screen on tap. Posts are appended with addItem. The
 * category list passed to setCategories is indexed by id strings, and onBindViewHolder maps each
 * post's ids back to names through that index. A thumbnail comes from either a web URL via Picasso
 * or inline base64 image data.
 */
package com.travel.app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.BlogSinglePostActivity;
import com.w38s.data.BlogPost;
import com.w38s.data.Option;

import id.traveldata.android.R;

import java.util.ArrayList;

/**
 * Blog post list. Category ids are turned into names using the list given to setCategories().
 */
public class BlogAdapter extends RecyclerView.Adapter<BlogAdapter.BlogViewHolder>
{
	/**
	 * Both category fields stay null until setCategories runs.
	 */
	private ArrayList<Option> categories;
	private ArrayList<String> categoryIds;

	private final ArrayList<BlogPost> items;

	public BlogAdapter()
	{
		this.items = new ArrayList<>();
	}

	/**
	 * Signals an insert at the new last index, so only that row is bound.
	 */
	public void addItem(BlogPost item)
	{
		items.add(item);
		notifyItemInserted(items.size() - 1);
	}

	/**
	 * Returns the list last given to setCategories, or null if it was never called.
	 */
	public ArrayList<Option> getCategories()
	{
		return categories;
	}

	@Override
	public void onBindViewHolder(final BlogViewHolder holder, int position)
	{
		final Context context = holder.body.getContext();

		final BlogPost post = items.get(position);

		// setCategories() must have been called before any post with category ids is bound, since
		// categoryIds and categories are read here. A post with no ids shows the "uncategorized"
		// string.
		if(post.getCategoryIds().size() ==0)
		{
			holder.category.setText(context.getString(R.string.uncategorized));
		}
		else
		{
			StringBuilder result = new StringBuilder();
			int idx;

			for(int i=0; i<post.getCategoryIds().size(); ++i)
			{
				// Ids are matched as strings against categoryIds, and unknown ids are skipped. For
				// example, ids ["3","7"] with only 7 known shows just that name. If none are
				// known, the text is empty.
				idx = categoryIds.indexOf(post.getCategoryIds().get(i));

				if(idx>=0)
				{
					if(result.length() != 0) result.append(", ");
					result.append(categories.get(idx).getName());
				}
			}

			holder.category.setText(String.valueOf(result));
		}

		// Without an image, the thumbnail is hidden and the title is shown in the text-only image
		// area instead.
		if(post.getImage().isEmpty())
		{
			holder.thumb.setVisibility(View.GONE);
			holder.titleText.setText(post.getTitle());
			holder.imageText.setVisibility(View.VISIBLE);
		}
		else
		{
			// A string matching the web URL pattern is loaded by Picasso, which shows
			// image_default while loading and image_broken if the load fails.
			if(Patterns.WEB_URL.matcher(post.getImage()).matches())
			{
				RequestCreator creator = Picasso.get().load(post.getImage());

				creator.placeholder(R.drawable.image_default);
				creator.error(R.drawable.image_broken);
				creator.into(holder.thumb);
			}
			else
			{
				// Any other value is taken as base64 image data. Only the PNG and JPEG data-URI
				// prefixes are stripped before decoding, and decodeByteArray returns null for
				// bytes it cannot read, which leaves the thumbnail empty.
				String image = post.getImage().replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", "");
				byte[] imageBytes = Base64.decode(image, Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

				holder.thumb.setImageBitmap(bitmap);
			}
		}

		holder.title.setText(post.getTitle());
		holder.date.setText(post.getDate());
		// The {COUNT} token in the localized string is replaced with the number, so a count of 3
		// puts "3" where the token was.
		holder.totalComments.setText(context.getString(R.string.count_comments).replace("{COUNT}", String.valueOf(post.getTotalComments())));

		// The listener captures the post from this bind and passes its id, title, author and date
		// to the single-post screen as extras.
		holder.body.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(context, BlogSinglePostActivity.class);
				intent.putExtra("id", post.getId());
				intent.putExtra("title", post.getTitle());
				intent.putExtra("author", post.getAuthor());
				intent.putExtra("date", post.getDate());

				context.startActivity(intent);
			}
		});
	}

	@Override
	public BlogViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater
				.from(parent.getContext())
				.inflate(R.layout.blog_list, parent, false);
		return new BlogViewHolder(view);
	}

	/**
	 * categoryIds is kept parallel to categories, so an index found in categoryIds selects the
	 * matching Option in onBindViewHolder.
	 */
	public void setCategories(ArrayList<Option> categories)
	{
		// The id list is rebuilt from scratch on each call, so it always has the same length and
		// order as the new categories.
		this.categoryIds = new ArrayList<>();

		for(int i=0; i<categories.size(); ++i)
		{
			// Ids are stored as strings because post category ids are matched by String equality
			// in indexOf.
			this.categoryIds.add(String.valueOf(categories.get(i).getId()));
		}

		this.categories = categories;
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	static class BlogViewHolder extends RecyclerView.ViewHolder
	{
		TextView category, titleText;
		RelativeLayout body, imageText;
		ImageView thumb;
		TextView title, date, totalComments;

		BlogViewHolder(View itemView)
		{
			super(itemView);

			category = itemView.findViewById(R.id.category);
			body = itemView.findViewById(R.id.body);
			imageText = itemView.findViewById(R.id.imageText);
			titleText = itemView.findViewById(R.id.titleText);
			thumb = itemView.findViewById(R.id.thumb);
			title = itemView.findViewById(R.id.title);
			date = itemView.findViewById(R.id.date);
			totalComments = itemView.findViewById(R.id.total_comments);
		}
	}
}
