/*
 * Wraps the activity's recreate call in a Runnable, so anything that runs Runnables can trigger
 * the recreation later.
 */
package com.htc.htctwitter;

class ActivityRecreator implements Runnable
    {
         final TwitterActivity activity;

        ActivityRecreator(final TwitterActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.recreate();
        }
    }
