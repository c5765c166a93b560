// Stand-in for Palladium: the condition palladium:false, never met.
package net.threetag.palladium.condition;

import com.google.gson.JsonObject;
import net.threetag.palladium.util.context.DataContext;

public class FalseCondition extends Condition {
    private final ConditionSerializer serializer;

    public FalseCondition(ConditionSerializer serializer) {
        this.serializer = serializer;
    }

    @Override
    public boolean active(DataContext context) {
        return false;
    }

    @Override
    public ConditionSerializer getSerializer() {
        return this.serializer;
    }

    public static class Serializer extends ConditionSerializer {
        @Override
        public Condition make(JsonObject json) {
            return new FalseCondition(this);
        }
    }
}
