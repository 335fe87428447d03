package cl.solrotec.isci.transportinspector.auth.google;

import android.os.Bundle;

import cl.solrotec.isci.transportinspector.account.session.AccountInfo;
import cl.solrotec.isci.transportinspector.account.session.Session;

import com.google.android.gms.common.api.d;

public class GoogleSignOut extends Session {
    private final d apiClient;

    GoogleSignOut(AccountInfo info, d apiClient) {
        super(info);
        this.apiClient = apiClient;
    }

    @Override
    public void onAccountRemoved() {
        // Signs out only when the client is connected; a client that is neither connected nor
        // connecting is left alone.
        if (apiClient.e()) {
            com.google.android.gms.auth.a.a.f.b(apiClient);
            apiClient.b();
        } else if (apiClient.f()) {
            // Sign out once the pending connection is established.
            apiClient.a(new d.b() {
                @Override
                public void e(Bundle connectionHint) {
                    com.google.android.gms.auth.a.a.f.b(apiClient);
                    apiClient.b();
                }

                @Override
                public void a(int cause) {
                }
            });
        }
    }
}
