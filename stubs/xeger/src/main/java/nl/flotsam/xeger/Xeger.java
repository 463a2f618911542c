/*
 * Stand-in for nl.flotsam.xeger.Xeger, which no package registry serves. Written for this
 * project from its caller (ChampDTO): generates a random string matching a regular expression,
 * handing the expression on to the dk.brics automaton library.
 */
package nl.flotsam.xeger;

import java.util.List;
import java.util.Random;

import dk.brics.automaton.Automaton;
import dk.brics.automaton.RegExp;
import dk.brics.automaton.State;
import dk.brics.automaton.Transition;

public class Xeger {

    private final Automaton automaton;
    private final Random random = new Random();

    public Xeger(String regex) {
        automaton = new RegExp(regex).toAutomaton();
    }

    /** A random string that the expression matches. */
    public String generate() {
        StringBuilder builder = new StringBuilder();
        State state = automaton.getInitialState();
        while (true) {
            List<Transition> transitions = state.getSortedTransitions(false);
            // at an accepting state, stop at random or when no way goes further
            if (transitions.isEmpty() || (state.isAccept() && random.nextInt(transitions.size() + 1) == 0)) {
                return builder.toString();
            }
            Transition t = transitions.get(random.nextInt(transitions.size()));
            builder.append((char) (t.getMin() + random.nextInt(t.getMax() - t.getMin() + 1)));
            state = t.getDest();
        }
    }
}
