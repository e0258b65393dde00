/*
 * Base class for the actions a trigger runs, with a small parser that turns a text statement into
 * a concrete subclass. parse finds the subclass and its string params; conduct parses one
 * statement and runs it; parseAndConducts does this for each "|"-separated statement. script skips
 * parsing and wraps the whole statement in a ScriptAction. The base act does nothing, and
 * subclasses override it.
 */
package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.trigger.Trigger;

public abstract class Action {
    protected WildCardMeta meta;
    protected Context context;

    public Action(Context context, WildCardMeta meta) {
        this.context = context;
        this.meta = meta;
    }

    /**
     * The name is the text before the first "(", and the params are the text up to the last ")",
     * split on commas and trimmed. For example, "setText(title, Hi)" gives ["title", "Hi"].
     * "update()" and "update" give one empty param, and a comma inside a value splits that value.
     */
    public static Action parse(Context context, WildCardMeta meta, String statement) {
        int index = statement.indexOf("(");
        String action = statement;
        if (index >= 0) {
           action = statement.substring(0, index);
        }

        List<String> params = new ArrayList<String>();
        // A statement with "(" must also contain ")"; otherwise lastIndexOf returns -1 and
        // substring throws.
        String param = index >= 0 ? statement.substring(index +1, statement.lastIndexOf(")")) : "";
        for (String p : param.split(",")) {
            params.add(p.trim());
        }

      // The match uses statement.startsWith, not the parsed name, so "updateAll(x)" also becomes
      // an ApplyAgain with param "x".
      if (statement.startsWith("viewPagerRight")) {
            return new ViewPagerRight(context, meta, params.get(0));
        } else if (statement.startsWith("viewPagerLeft")) {
            return new ViewPagerLeft(context, meta, params.get(0));
        } else if (statement.startsWith("viewPagerScroll")) {
            // Two-param actions need a comma. For example, "setText(title)" gives one param, and
            // params.get(1) throws.
            return new ViewPagerScroll(context, meta, params.get(0), params.get(1));
        } else if (statement.startsWith("update")) {
            return new ApplyAgain(context, meta, params.get(0));
        } else if (statement.startsWith("setText")) {
            return new SetTextAction(context, meta, params.get(0), params.get(1));
        } else if (statement.startsWith("startAnimation")) {
            return new LottieAnimationStart(context, meta, params.get(0));
        } else if (statement.startsWith("setValue")) {
            return new SetValue(context, meta, params.get(0), params.get(1));
        } else if (meta.wildCardConstructorInstanceCallback != null) {
            return new CustomInstanceAction(context, meta, action, params);
        } else {
            return new CustomAction(context, meta, action, params);
        }
    }

    public static void parseAndConducts(Trigger trigger, String statements, Context context, WildCardMeta meta) {
        // The pipe is escaped because split takes a regex. Statements are not trimmed and run in
        // order, and an exception stops the remaining ones.
        for(String statement : statements.split("\\|")) {
            conduct(trigger, statement, context, meta);
        }
    }

    public static void conduct(Trigger trigger, String statement, Context context, WildCardMeta meta) {
        Action action = Action.parse(context, meta, statement);
        action.act(trigger);
    }

    public static void script(Trigger trigger, String statement, Context context, WildCardMeta meta) {
        // The whole statement, brackets included, goes to ScriptAction without parsing.
        Action action = new ScriptAction(context, meta, statement);
        action.act(trigger);
    }

    public void act(Trigger trigger) {
    }
}
