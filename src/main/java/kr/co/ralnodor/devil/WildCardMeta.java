/*
 * Holds the per-screen state built from a layer description: the replace rules, bound script data,
 * generated views keyed by node name, triggers keyed by node name and event type, and child metas
 * that getView searches when a name is not found locally. Views are linked into next chains with
 * addNextChain. fireOnLayout then walks each chain from a view, placing every linked view to the
 * right of, below or to the left of the previous one with View.layout. getMeasureWidthOfChain
 * walks the same links to find the extent they need, so the chain maps must be filled before
 * either walk runs. The lifecycle calls created, paused, resumed and destroy are passed on to the
 * market components among the replace rules.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.trigger.Trigger;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * 원본 데이타 메타 컨테이너
 *
 */
@SuppressWarnings({"SpellCheckingInspection", "WeakerAccess", "unused"})
public class WildCardMeta {

    public static final String DEVIL_LAYOUT_TAG = "DEVIL_LAYOUT_TAG";

    // Link directions stored in NextChainNode.nextType; fireOnLayout and getMeasureWidthOfChain
    // branch on HORIZONTAL (place to the right), VERTICAL (place below) and HORIZONTAL_PREV (place
    // to the left).
    public static final int NEXT_TYPE_HORIZONTAL = 0;
    public static final int NEXT_TYPE_VERTICAL = 1;
    public static final int NEXT_TYPE_HORIZONTAL_PREV = 2;
    public static final int NEXT_TYPE_VERTICAL_PREV = 3;


    // Searched in insertion order by getRule; the lifecycle methods below forward only to the
    // ReplaceRuleMarket entries.
    public List<ReplaceRule> replaceRules = new ArrayList<ReplaceRule>();

    // Passed by update to WildCardConstructor.applyRule together with rootView.
    public NativeObject correspondData;

    public JevilCtx jevil;

    public JSONObject cloudJson;

    // Outer key is the node name and inner key the trigger type; addTriggerAction keeps one
    // Trigger per pair and merges later actions into it.
    public Map<String, Map<String, Trigger>> triggersByName = new HashMap<String, Map<String, Trigger>>();

    public View rootView;

    // Node name to the view built for it; getView, getInputValue and the typed getters read from
    // here.
    public Map<String, View> generatedViews = new HashMap<String, View>();

    public WildCardConstructorInstanceCallback wildCardConstructorInstanceCallback;

    public View lastClick;

    // Both start null. getView descends into childMetas, depth first, when a name is missing here.
    public WildCardMeta parentMeta = null;
    public List<WildCardMeta> childMetas = null;


    /**
     * 이 함수를 이용해 특정 룰을 얻을 수 있습니다.
     *
     * @param nodeName 룰을 얻으려는 노드의 이름
     * @param ruleClass 원하는 룰 클래스
     * @return 일치하는 룰, 없으면 null
     */
    public ReplaceRule getRule(String nodeName, Class ruleClass) {
        // Needs an exact class match, so a subclass of ruleClass is not returned; when several
        // rules share the node name, the first in list order wins.
        for (int i = 0; i < replaceRules.size(); i++) {
            ReplaceRule ruleInstance = replaceRules.get(i);
            if (ruleInstance.getClass().equals(ruleClass) &&
                ruleInstance.nodeName.equals(nodeName)) {
                return ruleInstance;
            }
        }
        return null;
    }

    public String getInputValue(String nodeName) {
        // Reads only this meta's own views, unlike getView, and expects the node's view to be a
        // WildCardFrameLayout whose first child is the EditText.
        return ((EditText)((WildCardFrameLayout)generatedViews.get(nodeName)).getChildAt(0)).getText().toString();
    }

    // Lets the owner handle a custom action named in the layout; it receives the action's
    // parameters and the last clicked view.
    public interface WildCardConstructorInstanceCallback {
        boolean onInstanceCustomAction(Context context, WildCardMeta wildCardMeta, String action, List<String> params, View lastClick);
    }

    /**
     * 뷰 사이의 연결(next chain) 정보
     */
    Map<View, List<NextChainNode>> nextChain;
    //For optimization
    Map<View, View> nextChainHeaderNodes;
    // Used as a set, with key equal to value, holding every view that is the target of some link;
    // nextChainHeaderNodes likewise holds views that start links but are not yet a target.
    Map<View, View> nextChainChildNodes;

    // The maps are created lazily, so nextChain stays null until the first link is added. Example:
    // adding A→B then B→C leaves headers {A} and children {B, C}. Adding B→C first makes B a
    // header; the later A→B then removes B and adds A, giving the same result. Links from one view
    // keep their insertion order, which is the order fireOnLayout places them.
    protected void addNextChain(View fromView, View toView, int margin, int nextType) {
        if(nextChain == null) {
            nextChain = new HashMap<View, List<NextChainNode>>();
        }
        if(nextChainHeaderNodes == null) {
            nextChainHeaderNodes = new HashMap<View, View>();
        }
        if(nextChainChildNodes == null) {
            nextChainChildNodes = new HashMap<View, View>();
        }
        List<NextChainNode> nodes = nextChain.get(fromView);
        if(nodes == null) {
            nodes = new ArrayList<NextChainNode>();
            nextChain.put(fromView, nodes);
        }
        nodes.add(new NextChainNode(toView, margin, nextType));
        nextChainChildNodes.put(toView, toView);
        // A view that becomes a link target can no longer be a chain head.
        nextChainHeaderNodes.remove(toView);
        // fromView counts as a head only if nothing links to it yet.
        if(nextChainChildNodes.get(fromView) == null) {
            nextChainHeaderNodes.put(fromView, fromView);
        }
    }

    // One outgoing link: the target view, the gap in pixels added between the two views, and one
    // of the NEXT_TYPE values.
    class NextChainNode {
        View view;
        int margin;
        int nextType;

        public NextChainNode(View view, int margin, int nextType) {
            this.view = view;
            this.margin = margin;
            this.nextType = nextType;
        }
    }

    // Starts a walk using the view's left and top margins as its origin.
    protected void fireOnLayout(View firedView, WildCardFrameLayout.Size size) {
        FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams)firedView.getLayoutParams());
        fireOnLayout(firedView, lp.leftMargin, lp.topMargin, size);
    }

    // Places each view linked from firedView and then recurses into it, so one call lays out a
    // whole chain; nextChain must already exist. size is overwritten rather than maxed, and only
    // for views that start links, so after the walk it holds the far corner of the last such view
    // visited. When firedView starts no link, the method returns at once and leaves size
    // untouched.
    protected void fireOnLayout(View firedView, int fromX, int fromY, WildCardFrameLayout.Size size) {
        String debugstack = (String)firedView.getTag(R.id.wcName);
        List<NextChainNode> nextChainNodes = nextChain.get(firedView);
        int xpoint = 0;
        int ypoint = 0;

        if(nextChainNodes == null) {
            return;
        }
        size.w = fromX + firedView.getMeasuredWidth();
        size.h = fromY + firedView.getMeasuredHeight();

        // Only the first link decides this. When the chain runs leftward from a right-aligned
        // view, or rightward from a horizontally centred one, the margin does not give the view's
        // x, so its laid-out left edge is used instead. Example: a right-aligned view 100 wide in
        // a 400 pixel parent has left 300, so the next view to its left is placed from 300.
        if(nextChainNodes.size() > 0 && nextChainNodes.get(0).nextType == NEXT_TYPE_HORIZONTAL_PREV &&
                (((FrameLayout.LayoutParams)firedView.getLayoutParams()).gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            //레이아웃 우측 정렬
            fromX = firedView.getLeft();
        } else if(nextChainNodes.size() > 0 && nextChainNodes.get(0).nextType == NEXT_TYPE_HORIZONTAL &&
                hasGravityCenterHorizontal(((FrameLayout.LayoutParams)firedView.getLayoutParams()).gravity)) {
            fromX = firedView.getLeft();
        }



        for(int i = 0; i < nextChainNodes.size(); i++) {
            NextChainNode nextChainNode = nextChainNodes.get(i);
            View toView = nextChainNode.view;
            int nextType = nextChainNode.nextType;
            int margin = nextChainNode.margin;

            FrameLayout.LayoutParams fromLp = (FrameLayout.LayoutParams)firedView.getLayoutParams();
            FrameLayout.LayoutParams toLp = (FrameLayout.LayoutParams)toView.getLayoutParams();

            // Example for a visible view: fromX 16, width 100, rightMargin 4 and margin 8 put the
            // next view at x 128 on the same y. A GONE view takes no space, so only the margin is
            // added.
            if(nextType == NEXT_TYPE_HORIZONTAL) {
                if(firedView.getVisibility() == View.GONE) {
                    xpoint = fromX + margin;
                } else {
                    xpoint = fromX + firedView.getMeasuredWidth() + fromLp.rightMargin + margin;
                }
                ypoint = fromY;
            } else if(nextType == NEXT_TYPE_VERTICAL) {
                xpoint = fromX;
                if(firedView.getVisibility() == View.GONE) {
                    ypoint = fromY + margin;
                } else {
                    ypoint = fromY + firedView.getMeasuredHeight() + fromLp.bottomMargin + margin;
                }
            } else if(nextType == NEXT_TYPE_HORIZONTAL_PREV) {

                // The new view's right edge lands margin plus the fired view's right margin to the
                // left of fromX; fromX 300, toView width 80, margin 8 and rightMargin 4 give 208.
                if(firedView.getVisibility() == View.GONE) {
                    xpoint = fromX - toView.getMeasuredWidth() - margin - fromLp.rightMargin;
                } else {
                    xpoint = fromX - toView.getMeasuredWidth() - margin - fromLp.rightMargin;
                }
                ypoint = fromY;
            }


            // On the main axis the computed point is used. On the cross axis, a bottom or
            // vertically centred target keeps its current top, set by the parent's gravity, and
            // any other target sits at its own top margin. VERTICAL links follow the same rule
            // with right or horizontally centred gravity and the left margin.
            if(nextType == NEXT_TYPE_HORIZONTAL) {
                if(hasGravityBottom(toLp.gravity) || hasGravityCenterVertical(toLp.gravity)) {
                    setChildFrame(toView, xpoint, toView.getTop(), toView.getMeasuredWidth(), toView.getMeasuredHeight());
                } else {
                    setChildFrame(toView, xpoint, toLp.topMargin, toView.getMeasuredWidth(), toView.getMeasuredHeight());
                }
                // The target's computed origin becomes the next origin, so offsets compound along
                // the chain.
                fireOnLayout(toView, xpoint, ypoint, size);
            } else if(nextType == NEXT_TYPE_VERTICAL) {
                if(hasGravityRight(toLp.gravity) || hasGravityCenterHorizontal(toLp.gravity)) {
                    setChildFrame(toView, toView.getLeft(), ypoint, toView.getMeasuredWidth(), toView.getMeasuredHeight());
                } else {
                    setChildFrame(toView, toLp.leftMargin, ypoint, toView.getMeasuredWidth(), toView.getMeasuredHeight());
                }
                fireOnLayout(toView, fromX, ypoint, size);
            } else if(nextType == NEXT_TYPE_HORIZONTAL_PREV) {
                if(hasGravityBottom(toLp.gravity) || hasGravityCenterVertical(toLp.gravity)) {
                    setChildFrame(toView, xpoint, toView.getTop(), toView.getMeasuredWidth(), toView.getMeasuredHeight());
                } else {
                    setChildFrame(toView, xpoint, toLp.topMargin, toView.getMeasuredWidth(), toView.getMeasuredHeight());
                }
                fireOnLayout(toView, xpoint, ypoint, size);

            }
        }
    }

    // Grows size to the furthest right and bottom edge reached by firedView and everything linked
    // from it, without moving any view. Unlike fireOnLayout it keeps a maximum, and it records
    // firedView even when no link starts there, so the caller sets the starting size. Positions
    // follow the same rules as fireOnLayout, minus its gravity adjustment of the start.
    protected void getMeasureWidthOfChain(View firedView, int fromX, int fromY, WildCardFrameLayout.Size size) {
        int xpoint = 0;
        int ypoint = 0;

        // A GONE view contributes only its origin point.
        if(firedView.getVisibility() == View.GONE) {
            if (size.w < fromX) {
                size.w = fromX;
            }
            if (size.h < fromY) {
                size.h = fromY;
            }
        } else {
            if (size.w < fromX + firedView.getMeasuredWidth()) {
                size.w = fromX + firedView.getMeasuredWidth();
            }
            if (size.h < fromY + firedView.getMeasuredHeight()) {
                size.h = fromY + firedView.getMeasuredHeight();
            }
        }

        List<NextChainNode> nextChainNodes = nextChain.get(firedView);

        if(nextChainNodes == null)
            return;

        for(int i = 0; i < nextChainNodes.size(); i++) {
            NextChainNode nextChainNode = nextChainNodes.get(i);
            View toView = nextChainNode.view;
            int nextType = nextChainNode.nextType;
            int margin = nextChainNode.margin;

            FrameLayout.LayoutParams fromLp = (FrameLayout.LayoutParams) firedView.getLayoutParams();

            if(nextType == NEXT_TYPE_HORIZONTAL) {
                if(firedView.getVisibility() == View.GONE) {
                    xpoint = fromX + margin;
                } else {
                    xpoint = fromX + firedView.getMeasuredWidth() + fromLp.rightMargin + margin;
                }
                ypoint = fromY;
                getMeasureWidthOfChain(toView, xpoint, ypoint, size);
            } else if(nextType == NEXT_TYPE_VERTICAL) {
                xpoint = fromX;
                if(firedView.getVisibility() == View.GONE) {
                    ypoint = fromY + margin;
                } else {
                    ypoint = fromY + firedView.getMeasuredHeight() + fromLp.bottomMargin + margin;
                }
                getMeasureWidthOfChain(toView, xpoint, ypoint, size);
            } else if(nextType == NEXT_TYPE_HORIZONTAL_PREV) {
                // Visible or GONE alike. Example: fromX 300, toView width 80 and margin 8 give 212.
                xpoint = fromX - toView.getMeasuredWidth() - margin;
                ypoint = fromY;
                getMeasureWidthOfChain(toView, xpoint, ypoint, size);
            }
        }
    }


    // Turns an origin plus a measured size into the left, top, right and bottom bounds that
    // View.layout takes.
    private void setChildFrame(View child, int left, int top, int width, int height) {
        child.layout(left, top, left + width, top + height);
    }

    // Does nothing when the node or the event type has no trigger.
    public void doAllActionOfTrigger(String nodeName, String type) {
        if(triggersByName.get(nodeName) != null) {
            Map<String, Trigger> triggers = triggersByName.get(nodeName);
            if(triggers.get(type) != null) {
                Trigger trigger = triggers.get(type);
                trigger.doAllActions();
            }
        }
    }

    // The first Trigger registered for a node name and type is kept; a later one with the same
    // pair only adds its actions to it.
    public void addTriggerAction(Trigger trigger) {
        Map<String, Trigger> triggers = triggersByName.get(trigger.nodeName);

        if(triggers == null) {
            triggers = new HashMap<String, Trigger>();
            triggersByName.put(trigger.nodeName, triggers);
        }

        if(triggers.get(trigger.type) == null) {
            triggers.put(trigger.type, trigger);
        } else {
            triggers.get(trigger.type).addAction(trigger.getActions());
        }

    }


    // Each typed getter assumes the node's view is a container whose first child is the widget,
    // and looks it up through getView, so child metas are searched too.
    public TextView getTextView(String nodeName) {
        return (TextView) ((ViewGroup)getView(nodeName)).getChildAt(0);
    }

    public EditText getEditText(String nodeName) {
        return (EditText) ((ViewGroup)getView(nodeName)).getChildAt(0);
    }

    public ImageView getImageView(String nodeName) {
        return (ImageView) ((ViewGroup)getView(nodeName)).getChildAt(0);
    }

    // The list may sit directly in the container or inside a SwipeRefreshLayout; any other layout
    // gives null.
    public RecyclerView getListView(String nodeName) {
        ViewGroup viewGroup = (ViewGroup)getView(nodeName);
        View view = viewGroup.getChildAt(0);
        if(view instanceof RecyclerView) {
            return (RecyclerView) view;
        } else {
            if(view instanceof SwipeRefreshLayout) {
                SwipeRefreshLayout parent = (SwipeRefreshLayout) view;
                for (int i = 0; i < parent.getChildCount(); i++) {
                    if(parent.getChildAt(i) instanceof RecyclerView) {
                        return (RecyclerView) parent.getChildAt(i);
                    }
                }
            }


        }
        return null;
    }

    public RepeatRuleRecyclerViewAdapter getListViewAdapter(String nodeName) {
        RecyclerView recyclerView = getListView(nodeName);
        // Casts the adapter to the type used for repeated rows.
        return (RepeatRuleRecyclerViewAdapter)recyclerView.getAdapter();
    }

    // Looks here first, then asks each child meta in order, recursively; the first hit wins, and
    // null means no meta in the tree below has the name.
    public View getView(String nodeName) {
        View view = generatedViews.get(nodeName);
        if(view == null) {
            if(childMetas != null) {
                for(WildCardMeta meta : childMetas) {
                    view = meta.getView(nodeName);
                    if(view != null) {
                        break;
                    }
                }
            }
            return view;
        } else {
            return view;
        }
    }

    public void update(Context context) {
        // Re-applies the rules over the existing view tree using the current correspondData.
        WildCardConstructor.applyRule(context, rootView, correspondData);
    }


    // created, paused, resumed and destroy each walk all replace rules in list order and forward
    // only to market components.
    public void created() {
        for(ReplaceRule replaceRule : replaceRules) {
            if(replaceRule instanceof ReplaceRuleMarket) {
                ReplaceRuleMarket replaceRuleMarket = (ReplaceRuleMarket)replaceRule;
                replaceRuleMarket.marketComponent.created();
            }
        }
    }

    public void paused() {
        for(ReplaceRule replaceRule : replaceRules) {
            if(replaceRule instanceof ReplaceRuleMarket) {
                ReplaceRuleMarket replaceRuleMarket = (ReplaceRuleMarket)replaceRule;
                replaceRuleMarket.marketComponent.pause();
            }
        }
    }

    public void resumed() {
        for(ReplaceRule replaceRule : replaceRules) {
            if(replaceRule instanceof ReplaceRuleMarket) {
                ReplaceRuleMarket replaceRuleMarket = (ReplaceRuleMarket)replaceRule;
                replaceRuleMarket.marketComponent.resume();
            }
        }
    }

    public void destroy() {
        for(ReplaceRule replaceRule : replaceRules) {
            if(replaceRule instanceof ReplaceRuleMarket) {
                ReplaceRuleMarket replaceRuleMarket = (ReplaceRuleMarket)replaceRule;
                replaceRuleMarket.marketComponent.destory();
            }
        }
    }

    // Each gravity test compares against exact listed values, not single bits, so Gravity.BOTTOM |
    // Gravity.START, for example, fails hasGravityBottom.
    protected static boolean hasGravityBottom(int a) {
        return a == Gravity.BOTTOM
                || a == (Gravity.BOTTOM | Gravity.LEFT)
                || a == (Gravity.BOTTOM | Gravity.RIGHT)
                || a == (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    // Gravity.CENTER is both vertical and horizontal centring, so it matches here and in
    // hasGravityCenterHorizontal.
    protected static boolean hasGravityCenterVertical(int a) {
        return a == Gravity.CENTER_VERTICAL
                || a == (Gravity.CENTER_VERTICAL | Gravity.LEFT)
                || a == (Gravity.CENTER_VERTICAL | Gravity.RIGHT)
                || a == (Gravity.CENTER) ;
    }

    protected static boolean hasGravityCenterHorizontal(int a) {
        return a == Gravity.CENTER_HORIZONTAL
                || a == Gravity.CENTER
                || a == (Gravity.CENTER_HORIZONTAL | Gravity.TOP)
                || a == (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM)
                ;
    }

    protected static boolean hasGravityRight(int a) {
        return a == Gravity.RIGHT
                || a == (Gravity.RIGHT | Gravity.TOP)
                || a == (Gravity.RIGHT | Gravity.BOTTOM)
                || a == (Gravity.RIGHT | Gravity.CENTER)
                ;
    }


}
