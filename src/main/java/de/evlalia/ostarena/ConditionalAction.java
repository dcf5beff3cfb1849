/*
 * Holds an if/else pair of action objects with the view and motion event that triggered them, plus
 * a list of conditions. getResult runs every condition and reports once all of them have answered.
 * A condition holding true makes the combined result true, since the results are ORed.
 */
package de.evlalia.ostarena;

import android.view.MotionEvent;
import android.view.View;

import de.priratra.json.JSObject;

import java.util.ArrayList;

public class ConditionalAction implements ActionParser.Action {

    private JSObject if_action;
    private JSObject else_action;
    private ArrayList<Condition> conditions;
    private View view;
    private MotionEvent me;
    private JSObject action;

    public ConditionalAction(JSObject if_action) {
        this.if_action = if_action;
        this.else_action = null;
        conditions = new ArrayList<>();
    }

    public ConditionalAction(JSObject if_action, JSObject else_action, JSObject action, View v, MotionEvent me) {
        this.view = v;
        this.me = me;
        this.action = action;
        this.if_action = if_action;
        this.else_action = else_action;
        conditions = new ArrayList<>();
    }

    public void getResult(final ConditionalActionListener listener) {
        ConditionalActionListener privateListener = new ConditionalActionListener() {
            // Counts answers so the outer listener fires only once all conditions have reported.
            private int counter = 0;
            private boolean lastValue = false;

            @Override
            public void onOperated(Boolean value) {
                counter++;
                // ORing means one true condition makes the result true: answers false, true, false
                // give true.
                lastValue |= value;
                if(counter >= conditions.size()) {
                    listener.onOperated(lastValue);
                }
            }
        };

        // With an empty list nothing runs, so the listener is never called.
        for (final Condition c : conditions) {
            c.operate(new Condition.ConditionListener() {
                @Override
                public void onOperated(Boolean value) {
                    privateListener.onOperated(value);
                }
            });
        }
    }

    public void addCondition(Condition c) {
        this.conditions.add(c);
    }

    public JSObject getIfAction() {
        return if_action;
    }

    public JSObject getElseAction() {
        return else_action;
    }

    @Override
    public JSObject getOriginalAction() {
        return action;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public MotionEvent getMotionEvent() {
        return me;
    }

    public static interface ConditionalActionListener {
        public void onOperated(Boolean value);
    }
}
