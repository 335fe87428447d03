/*
 * Splash step that sets up the app's SQLite helper and opens its database off the main thread. It
 * finishes once the database is open. It needs no activity result or permission, so those hooks do
 * nothing.
 */
package cl.solrotec.isci.transportinspector.splashScreen;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.repository.sqlite.AppSqliteHelper;

class DatabaseSplashStep extends SplashStep {

    DatabaseSplashStep(Activity context, StepCallback callback) {
        super(context, callback);
    }

    @Override
    public void start() {
        // The step ends only from WarmupTask.onPostExecute, never from start itself.
        new WarmupTask(this).execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Static, so it holds no hidden reference to the step. Its only link is owner, which is
     * cleared once the step has finished.
     */
    static class WarmupTask extends AsyncTask<Void, Void, Void> {

        private DatabaseSplashStep owner;

        public WarmupTask(DatabaseSplashStep owner) {
            super();

            this.owner = owner;

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The provider must be initialized before getDatabaseInstance is called.
            // getReadableDatabase then does the open, and any create or upgrade, on this
            // background thread.
            AppSqliteHelper.SingletonProvider.initialize(TranSappApplication.getAppContext());
            AppSqliteHelper.SingletonProvider.getDatabaseInstance().getReadableDatabase();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after the database is open. Dropping owner afterwards keeps
            // the finished step from being held by the task.
            owner.finishStep();
            owner = null;
        }
    }

}
