/*
 * Reads the fragment's conversation draft off the UI thread, puts any non-null draft into the
 * editor, then reloads the list (cleared first) if the fragment is still attached.
 */
package com.valnelin.sms.activity.core.fragment;

import android.os.AsyncTask;

import com.valnelin.sms.data.MessageRepository;

public final class DraftLoadTask extends AsyncTask {
   final MessageListFragment fragment;
   
   public DraftLoadTask(final MessageListFragment fragment) {
      super();
      this.fragment = fragment;
   }
   
   @Override
   protected Object doInBackground(Object[] params) {
      return this.loadDraft();
   }
   
   @Override
   protected void onPostExecute(Object result) {
      String s = (String)result;
      if(s != null) {
         this.fragment.setMessageText(s);
      }
      if(this.fragment.isAdded()) {
         this.fragment.reloadMessages(true);
      }
   }
   
   private String loadDraft() {
      MessageRepository repository = MessageRepository.ensureLockState();
      try {
         return repository.acquire().getDraftBody(this.fragment.conversationId);
      } finally {
         repository.release();
      }
   }
}
