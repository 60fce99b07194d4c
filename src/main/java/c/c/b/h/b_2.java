package c.c.b.h;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class b_2 implements c_2 {
    private d_2 a_4;

    b_2(Context mContext) {
        a_4 = d_2.a(mContext);
    }

    @NonNull
    public static Component<c_2> b() {
        Component.Builder<c_2> builder = Component.a(c_2.class);

        // Declares Context so the factory's container lookup can supply it.
        builder.add(Dependency.f(Context.class));
        // Fully qualified: the inherited enum c_2.a hides the factory class a here.
        builder.factory(c.c.b.h.a.b());
        return builder.d();
    }

    @Override
    @NonNull
    public c_2.a a(@NonNull String requestingSdk) {
        // One timestamp feeds both checks so they judge the same moment.
        long now = System.currentTimeMillis();
        boolean shouldSendSdk = a_4.c(requestingSdk, now);
        // Both checks run before branching, so each is evaluated on every call.
        boolean shouldSendGlobal = a_4.b(now);

        // Both true gives COMBINED, one true gives GLOBAL or SDK, neither gives NONE.
        if (shouldSendSdk && shouldSendGlobal) {
            return c_2.a.COMBINED;
        } else if (shouldSendGlobal) {
            return c_2.a.GLOBAL;
        } else if (shouldSendSdk) {
            return c_2.a.SDK;
        } else {
            return c_2.a.NONE;
        }
    }

}
