/*
 * Handles a PostApi response for ProfileMeAct: a successful status and response code makes it ask
 * the activity, through postCallback, to redraw the profile list. Both paths of onResponse return
 * true, and onComplete adds nothing to the base behaviour.
 */
package com.lorsalix.petlove.view.profile;

import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HttpDispatcher;

class RefreshCallback extends PostApi.Callback
{
    final ProfileMeAct activity;
    int                requestId;

    public RefreshCallback(ProfileMeAct activity, int requestId)
    {
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public boolean onResponse(CachedHttpDispatcher.CacheRequest[] requests, int responseIdx, HttpDispatcher.ErrorCode errorCode, PostApi.Response response, boolean responseChanged)
    {
        // A rejected status or a non-success response code skips the redraw.
        if( !PostApi.getStatusCode(errorCode) || !PostApi.isSuccessCode(response.code) )
            return true;

        activity.postCallback(new PetLoveUtils.Callback()
        {
            @Override
            public void execute()
            {
                activity.adapter.notifyDataSetChanged();
            }
        });

        return true;
    }

    @Override
    public void onComplete(CachedHttpDispatcher.CacheRequest[] requests)
    {
        super.onComplete(requests);
    }
}
