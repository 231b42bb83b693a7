/*
 * Lists phone-book contacts by name and number, each with an avatar chosen by setPhoto. setPhoto
 * uses a ContactsWrapper lookup: a contact photo if a photo URI is found, otherwise round initials
 * drawn from the caller name, otherwise a tinted default icon. Clicks on the avatar, name or
 * number are forwarded with the bound position to the Context, which must implement
 * PhoneClickEvents.
 */
package com.mimenia.mbuzzzglobal.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.models.CallerInfo;
import com.mimenia.mbuzzzglobal.ui.contacts.PhoneBookActivity;
import com.mimenia.mbuzzzglobal.utils.contacts.ContactsWrapper;
import com.mimenia.mbuzzzglobal.wizards.CanvasTextDrawable;

import java.util.ArrayList;

public class PhoneBookAdapter extends RecyclerView.Adapter<PhoneBookAdapter.ViewHolder> {

    /**
     * Static, so one builder is shared by every instance; each constructor replaces it with a new
     * builder that uses a bold sans-serif-light font.
     */
    static CanvasTextDrawable.Builder sTextCanvasBuilder;
    ArrayList<PhoneBookActivity.AContact> mContactsList;
    Context context;

    public PhoneBookAdapter(Context context, ArrayList  <PhoneBookActivity.AContact>  contactslist) {

        this.context = context;
        this.mContactsList = contactslist;
        sTextCanvasBuilder = CanvasTextDrawable.builder();
        sTextCanvasBuilder.useFont(Typeface.create("sans-serif-light", Typeface.BOLD));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.alluser_row, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {


        PhoneBookActivity.AContact acontact = mContactsList.get(position);
        holder.contact.setText(acontact.mName);
        holder.sTVNumber.setText(acontact.mNumber);
        // A caller-info lookup runs for every bind, on the calling thread.
        setPhoto(acontact.mNumber, holder.avatar);




        // Each listener captures the position from this bind, so the handler gets that value even
        // if the list changes before the next rebind.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PhoneClickEvents) context).handleClick(view, position);
            }
        });
        holder.contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PhoneClickEvents) context).handleClick(view, position);
            }
        });
        holder.sTVNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PhoneClickEvents) context).handleClick(view, position);
            }
        });


    }


    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemCount() {
        return mContactsList.size();
    }

    /**
     * Every branch sets or clears the colour filter along with the drawable, so a recycled view
     * does not keep the tint from an earlier branch.
     */
    private void setPhoto(final String number, final ImageView imgview)
    {
        final ContactsWrapper contactswrapper = ContactsWrapper.getInstance();
        final CallerInfo callerinfo = contactswrapper.findCallerInfo(context, number);
        // The photo is loaded in a runnable posted to a Handler on the calling thread's looper, so
        // it is set after the bind returns; the tint is cleared so the photo is not coloured.
        if(callerinfo.photoUri != null) {
            Handler pmHandler = new Handler();
            pmHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Passes a fallback drawable resource to getContactPhoto along with the
                    // contact URI.
                    Bitmap img=contactswrapper.getContactPhoto(context, callerinfo.contactContentUri, false,R.drawable.ic_account_circle_white_24dp);

                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(context.getResources(), img);
                    dr.setCircular(true);

                    if(dr != null) {
                        imgview.setColorFilter(null);
                        imgview.setImageDrawable(dr);
                    }
                }
            });
        }else if(callerinfo.name != null && callerinfo.name.trim().length() > 0) {
            // Splitting the trimmed name on runs of whitespace gives up to two initials, e.g.
            // "Ada Lovelace" becomes "AL" and "Ada" becomes "A".
            String[] name = callerinfo.name.trim().split("\\s+");
            // The trimmed name has length above zero, so name[0] holds at least one character and
            // charAt(0) is in range.
            String displaytext=""+name[0].charAt(0);
            if(name.length>1) {
                displaytext += name[1].charAt(0);
            }
            // The initials text is tinted with primaryColor and drawn as a round badge on the
            // iconBackground colour.
            imgview.setColorFilter(context.getResources().getColor(R.color.primaryColor));
            imgview.setImageDrawable(sTextCanvasBuilder.buildRound(displaytext.toUpperCase(), ContextCompat.getColor(context, R.color.iconBackground)));
        }else{
            // Used when there is neither a photo URI nor a non-blank name.
            imgview.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_account_circle_black_24dp));
            imgview.setColorFilter(ContextCompat.getColor(context,R.color.splash_back));
        }
    }

    /**
     * Static and holding views only; click listeners are attached in onBindViewHolder, where the
     * position is known.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView contact;
        TextView sTVNumber;


        public ViewHolder(View itemView) {

            super(itemView);

            avatar = (ImageView) itemView.findViewById(R.id.imageViewIcon);
            contact = (TextView) itemView.findViewById(R.id.tvname);
            sTVNumber = (TextView) itemView.findViewById(R.id.TVNumber);
        }
    }

    /**
     * Implemented by the Context passed to the adapter; each click casts that Context to this
     * type.
     */
    public interface PhoneClickEvents {
        void handleClick(View v, int position);
    }




}
