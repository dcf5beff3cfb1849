/*
 * Evaluates a binary comparison between two operands whose values arrive through callbacks. The
 * right operand is fetched only after the left one delivers, and the result goes to the listener.
 */
package de.evlalia.ostarena;

public class Condition {

    private Operand lhs;
    private String operator;
    private Operand rhs;

    public Condition(Operand lhs, String operator, Operand rhs) {
        this.lhs = lhs;
        this.operator = operator;
        this.rhs = rhs;
    }

    public void operate(final ConditionListener conditionListener) {
        lhs.getValue(new Operand.ValueListener() {
            @Override
            public void onValue(final Object lhs) {
                rhs.getValue(new Operand.ValueListener() {
                    @Override
                    public void onValue(Object rhs) {
                        // Only the "equals" operator produces a callback; any other operator ends
                        // without calling the listener.
                        if(operator.equals("equals")) {
                            conditionListener.onOperated(lhs.equals(rhs));
                        }
                    }

                    @Override
                    public void onException(Exception e) {

                    }
                });
            }

            @Override
            public void onException(Exception e) {

            }
        });
    }

    public static interface ConditionListener {
        public void onOperated(Boolean result);
    }
}
