package c.c.b.h;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Stateless, so one shared instance serves every create call.
 */
final class a implements ComponentFactory {
    private static final a a = new a();

    private a() {
    }

    public static ComponentFactory b() {
        return a;
    }

    @Override
    public Object create(ComponentContainer container) {
        // Builds a b_2 from the Context the container supplies.
        return new b_2(container.a(Context.class));
    }
}
