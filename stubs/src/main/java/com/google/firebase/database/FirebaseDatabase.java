// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database), not the real SDK: the
// database is kept on this machine, in a file of the application's files folder, and its listeners are called on
// the main thread, as the real SDK does: once with the value of their location when they are added, then after each
// write that changes that value. Values are stored as the real SDK stores them: numbers as Long or Double, an object as
// a map of its public fields, a list as a list, and an empty map or list, or null, removes the location.
package com.google.firebase.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class FirebaseDatabase {

    private static final String TAG = "FirebaseDatabase";

    private static final class Registration {

        private final List<String> keys;

        private final ValueEventListener listener;

        private final boolean single;

        private boolean pending;

        private Registration(List<String> keys, ValueEventListener listener, boolean single) {
            this.keys = keys;
            this.listener = listener;
            this.single = single;
        }
    }

    private static FirebaseDatabase instance;

    /**
     * One database for each application instance: a new application (as in each Robolectric test) reads the file anew.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null || instance.context != FirebaseApp.getInstance().getApplicationContext()) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    private final Context context = FirebaseApp.getInstance().getApplicationContext();

    private final File file = new File(context.getFilesDir(), "firebaseDatabaseStandIn.ser");

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final List<Registration> registrations = new ArrayList<>();

    private Object root;

    private FirebaseDatabase() {
        if (file.exists()) {
            try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(file))) {
                root = input.readObject();
            } catch (Exception exception) {
                Log.w(TAG, "Cannot read the database file", exception);
            }
        }
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    synchronized void setValue(String path, Object value) {
        final List<String> keys = split(path);
        final List<Object> before = new ArrayList<>();
        for (Registration registration : registrations) {
            before.add(copy(get(registration.keys)));
        }
        root = put(root, keys, 0, copy(value));
        try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(file))) {
            output.writeObject(root);
        } catch (Exception exception) {
            Log.w(TAG, "Cannot write the database file", exception);
        }
        for (int index = 0; index < registrations.size(); index++) {
            final Registration registration = registrations.get(index);
            if ((startsWith(keys, registration.keys) || startsWith(registration.keys, keys))
                    && Objects.equals(before.get(index), get(registration.keys)) == false) {
                deliver(registration);
            }
        }
    }

    synchronized void addListener(String path, ValueEventListener listener, boolean single) {
        final Registration registration = new Registration(split(path), listener, single);
        registrations.add(registration);
        deliver(registration);
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        final List<String> keys = split(path);
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.keys.equals(keys)) {
                registrations.remove(registration);
            }
        }
    }

    /**
     * Posts a call of the listener to the main thread, unless one is already waiting there: the listener gets the
     * value of its location when it is called.
     */
    private void deliver(final Registration registration) {
        if (registration.pending) {
            return;
        }
        registration.pending = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Object value;
                synchronized (FirebaseDatabase.this) {
                    registration.pending = false;
                    if (registrations.contains(registration) == false) {
                        return;
                    }
                    if (registration.single) {
                        registrations.remove(registration);
                    }
                    value = get(registration.keys);
                }
                registration.listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    private Object get(List<String> keys) {
        Object node = root;
        for (String key : keys) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> keys, int index, Object value) {
        if (index == keys.size()) {
            return value;
        }
        final HashMap<String, Object> map = node instanceof HashMap ? (HashMap<String, Object>) node : new HashMap<String, Object>();
        final Object child = put(map.get(keys.get(index)), keys, index + 1, value);
        if (child == null) {
            map.remove(keys.get(index));
        } else {
            map.put(keys.get(index), child);
        }
        return map.isEmpty() ? null : map;
    }

    /**
     * @return the value as the database stores it, a new copy for maps and lists
     */
    static Object copy(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        } else if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Collection) {
            final ArrayList<Object> list = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                list.add(copy(element));
            }
            return list.isEmpty() ? null : list;
        }
        final HashMap<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                final Object child = copy(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
        } else {
            for (Field field : value.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers()) == false) {
                    try {
                        field.setAccessible(true);
                        final Object child = copy(field.get(value));
                        if (child != null) {
                            map.put(field.getName(), child);
                        }
                    } catch (IllegalAccessException exception) {
                        throw new IllegalArgumentException("Cannot read the field '" + field.getName() + "'", exception);
                    }
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static List<String> split(String path) {
        final List<String> keys = new ArrayList<>(Arrays.asList(path.split("/")));
        keys.removeAll(Arrays.asList(""));
        return keys;
    }

    private static boolean startsWith(List<String> keys, List<String> prefix) {
        return keys.size() >= prefix.size() && keys.subList(0, prefix.size()).equals(prefix);
    }
}
