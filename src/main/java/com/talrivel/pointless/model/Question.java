/*
 * Holds one quiz question as a set of parallel lists: question lines, answer texts, accepted
 * variants and scores, plus the player's typed answers with a match value and an option index for
 * each. The string setters fill these lists by splitting text on the two-character delimiter "|;".
 * The Answer-building methods pair the i-th user answer with its i-th match value and look up a
 * score in scoresArray, scoring 100 when there is no match. Every list starts null, so the
 * matching setters must run before any Answer method reads them. Equality and hashing use myid
 * alone.
 */
package com.talrivel.pointless.model;

import com.talrivel.pointless.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class Question implements Serializable {

    /**
     * A fixed version id keeps previously serialized questions readable after recompiling, as long
     * as the fields stay compatible.
     */
    private static final long serialVersionUID = -6307833074007480107L;
    private List<String> questionsArray;
    private List<String> answersArray;
    private List<String> acceptsArray;
    private List<Integer> scoresArray;
    /**
     * Entry i lines up with entry i of userAnswerMatchArray and, for multiple choice, of
     * indexesArray; the Answer methods read all of them by the same position.
     */
    private List<String> userAnswersArray;
    /**
     * For free text and the final round, each entry is a position in scoresArray, or negative for
     * no match; for multiple choice, 1 marks a correct pick and any other value a wrong one.
     */
    private List<Integer> userAnswerMatchArray;
    private List<Integer> indexesArray;
    private String myid;
    private String category;
    private QuestionType type;
    private String text;
    private String extra_text;
    private Date created;
    /**
     * -1 is the starting value of each hint and reveal index, before a setter stores a real one.
     */
    private int player1_hint_index = -1;
    private int player2_hint_index = -1;
    private int player1_reveal_index = -1;
    private int player2_reveal_index = -1;
    private boolean deleted;
    private SinglePlayerOpponent opponent;

    private static final String SEPARATOR = "|;";

    public static enum QuestionType {

        MULTIPLE_CHOICE, FREE_TEXT, FINAL_ROUND, SINGLE_PLAYER;

        /**
         * Maps a stored integer to the constant of the same ordinal: for example, 2 gives
         * FINAL_ROUND. Any value outside 0 to 3 returns null, so callers must handle a missing
         * type.
         */
        public static QuestionType getQuestionType(int type) {
            QuestionType questionType = null;
            switch (type) {
                case (0):
                    questionType = MULTIPLE_CHOICE;
                    break;
                case (1):
                    questionType = FREE_TEXT;
                    break;
                case (2):
                    questionType = FINAL_ROUND;
                    break;
                case (3):
                    questionType = SINGLE_PLAYER;
                    break;
            }
            return questionType;
        }
    }

    public static enum SinglePlayerOpponent {

        AURELIE(R.drawable.characteraurelielarge, R.drawable.playeravataraurelie, "Steph"),
        BEN(R.drawable.characterbenlarge, R.drawable.playeravatarben, "Ben"),
        DAN(R.drawable.characterdanlarge, R.drawable.playeravatardan, "Dan"),
        FABIO(R.drawable.characterfabiolarge, R.drawable.playeravatarfabio, "David"),
        LAURA(R.drawable.characterlauralarge, R.drawable.playeravatarlaura, "Laura"),
        LISA(R.drawable.characterlisalarge, R.drawable.playeravatarlisa, "Michelle"),
        MARTIN(R.drawable.charactermartinlarge, R.drawable.playeravatarmartin, "John"),
        NATASHA(R.drawable.characternatashalarge, R.drawable.playeravatarnatasha, "Tina"),
        WILL(R.drawable.characterwilllarge, R.drawable.playeravatarwill, "James");

        /**
         * Built once from values(), so random() avoids creating a new array on each call.
         */
        private static final List<SinglePlayerOpponent> VALUES = Collections.unmodifiableList(Arrays
                .asList(SinglePlayerOpponent
                        .values()));

        private static final int SIZE = VALUES.size();

        private static final Random RANDOM = new Random();

        public int smallDrawable;
        public int largeDrawable;
        public String displayName;

        /**
         * The arguments come large drawable first, then small, which is the reverse of the field
         * order above; keep that in mind when adding constants.
         */
        private SinglePlayerOpponent(int largeDrawable, int smallDrawable, String displayName) {
            this.largeDrawable = largeDrawable;
            this.smallDrawable = smallDrawable;
            this.displayName = displayName;
        }

        /**
         * Picks uniformly among the nine constants, using one Random shared by all callers.
         */
        public static SinglePlayerOpponent random() {
            return VALUES.get(RANDOM.nextInt(SIZE));
        }

    }

    /**
     * Each list is copied into a new ArrayList, so adding or removing entries in the copy leaves
     * this question unchanged. The elements and the Date object are shared, so changing created
     * through one question also changes the other. Lists that are null stay null.
     */
    public Question deepCopy() {
        Question newQuestion = new Question();
        newQuestion.setOpponent(opponent);
        newQuestion.setQuestionsArray(safeCopy(questionsArray));
        newQuestion.setAnswersArray(safeCopy(answersArray));
        newQuestion.setAcceptsArray(safeCopy(acceptsArray));
        newQuestion.setScoresArray(safeCopy(scoresArray));
        newQuestion.setUserAnswersArray(safeCopy(userAnswersArray));
        newQuestion.setUserAnswerMatchArray(safeCopy(userAnswerMatchArray));
        newQuestion.setIndexesArray(safeCopy(indexesArray));
        newQuestion.setMyid(myid);
        newQuestion.setCategory(category);
        newQuestion.setText(text);
        newQuestion.setExtra_text(extra_text);
        newQuestion.setPlayer1_hint_index(player1_hint_index);
        newQuestion.setPlayer2_hint_index(player2_hint_index);
        newQuestion.setPlayer1_reveal_index(player1_reveal_index);
        newQuestion.setPlayer2_reveal_index(player2_reveal_index);
        newQuestion.setCreated(created);
        newQuestion.setType(type);
        newQuestion.setDeleted(deleted);
        return newQuestion;
    }

    private <K> List<K> safeCopy(List<K> original) {
        return original == null ? null : new ArrayList<K>(original);
    }

    /**
     * Uses only myid, matching equals: questions with the same id are equal whatever their
     * content, and two questions with a null id are equal to each other.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((myid == null) ? 0 : myid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Question other = (Question) obj;
        if (myid == null) {
            if (other.myid != null)
                return false;
        } else if (!myid.equals(other.myid))
            return false;
        return true;
    }

    /**
     * Questions, answers and accepts keep empty entries so each position still lines up with its
     * score in scoresArray.
     */
    public void setQuestions(String value) {
        questionsArray = stringToStringArray(value, false);
    }

    public void setAnswers(String value) {
        answersArray = stringToStringArray(value, false);
    }

    public void setAccepts(String value) {
        acceptsArray = stringToStringArray(value, false);
    }

    public void setScores(String value) {
        scoresArray = stringToIntegerArray(value);
    }

    /**
     * Unlike the lists above, user answers drop empty entries, so a blank typed answer leaves no
     * slot.
     */
    public void setUserAnswers(String value) {
        userAnswersArray = stringToStringArray(value);
    }

    public void setUserAnswerMatch(String value) {
        userAnswerMatchArray = stringToIntegerArray(value);
    }

    public void setIndexes(String value) {
        indexesArray = stringToIntegerArray(value);
    }

    private List<String> stringToStringArray(String value) {
        return stringToStringArray(value, true);
    }

    /**
     * Only the whole string is trimmed, not each piece. The limit of -1 keeps trailing empty
     * pieces: "a|;|;b|;" gives ["a", "", "b", ""], which becomes ["a", "b"] once blanks are
     * removed. A null or empty input returns a new empty list, never null.
     */
    private List<String> stringToStringArray(String value, boolean removeBlanks) {
        List<String> results;
        if ((value != null) && (!"".equals(value))) {
            String trimmed = value.trim();
            results = new ArrayList<String>(Arrays.asList(trimmed.split("\\|;", -1)));
            // This removes any empty strings that are there
            if (removeBlanks) {
                boolean more = true;
                while (more) {
                    // remove("") deletes one occurrence per call and returns false once none are
                    // left, which ends the loop.
                    more = results.remove("");
                }
            }
        }
        else {
            results = new ArrayList<String>();
        }
        return results;
    }

    /**
     * Each piece that Integer.parseInt rejects is skipped, including empty pieces and pieces with
     * spaces around the digits. For example, "10|;x|;0" gives [10, 0], so later values move down
     * one position and no longer line up with their source entries.
     */
    private List<Integer> stringToIntegerArray(String value) {
        List<Integer> results = new ArrayList<Integer>();
        if ((value != null) && (!"".equals(value))) {
            String[] array = value.trim().split("\\|;", -1);
            for (String el : array) {
                try {
                    results.add(Integer.parseInt(el));
                }
                catch (Exception e) {

                }
            }
        }
        return results;
    }

    /**
     * Used for free text and the final round. Requires userAnswerMatchArray to be at least as long
     * as userAnswersArray. With match 2 and scores [40, 12, 0], the answer scores 0; a negative
     * match scores 100.
     */
    public List<Answer> getAnswerObjects() {
        List<Answer> results = new ArrayList<Answer>();
        if (userAnswersArray != null) {
            for (int i = 0; i < userAnswersArray.size(); i++) {
                Answer answer = new Answer();
                String answerString = userAnswersArray.get(i);
                int userAnswerMatch = userAnswerMatchArray.get(i);
                answer.setAnswer(answerString);
                if (userAnswerMatch >= 0) {
                    int matchScore = scoresArray.get(userAnswerMatch);
                    answer.setScore(matchScore);
                }
                else {
                    answer.setScore(100);
                }
                results.add(answer);
            }
        }
        return results;
    }

    /**
     * A match of 1 means correct, and the score then comes from scoresArray at the option index in
     * indexesArray. Any other match scores 100. For example, with index 2, match 1 and scores [40,
     * 12, 0], the answer scores 0.
     */
    public List<Answer> getMultipleQuestionAnswers() {
        List<Answer> results = new ArrayList<Answer>();
        if (userAnswersArray != null) {
            for (int i = 0; i < userAnswersArray.size(); i++) {
                Answer answer = new Answer();
                String answerString = userAnswersArray.get(i);
                int userAnswerMatch = userAnswerMatchArray.get(i);
                answer.setAnswer(answerString);
                int index = indexesArray.get(i);
                if (userAnswerMatch == 1) {
                    int matchScore = scoresArray.get(index);
                    answer.setScore(matchScore);
                }
                else {
                    answer.setScore(100);
                }
                results.add(answer);
            }
        }
        return results;
    }

    /**
     * Returns the first user answer whose chosen option equals index, or null if none chose it.
     * The score is read with the option index, while the Answer's own index records the user
     * answer's position.
     */
    public Answer getMultipleQuestionAnswer(int index) {
        Answer answer = null;
        if (userAnswersArray != null) {
            for (int i = 0; i < userAnswersArray.size(); i++) {
                int thisIndex = indexesArray.get(i);
                if (index == thisIndex) {
                    answer = new Answer();
                    String answerString = userAnswersArray.get(i);
                    int userAnswerMatch = userAnswerMatchArray.get(i);
                    answer.setAnswer(answerString);
                    answer.setIndex(i);
                    if (userAnswerMatch == 1) {
                        int matchScore = scoresArray.get(index);
                        answer.setScore(matchScore);
                    }
                    else {
                        answer.setScore(100);
                    }
                    return answer;
                }
            }
        }
        return answer;
    }

    /**
     * Here index is a user answer position, not an option. The result is null only when
     * userAnswersArray is null; an index out of range throws.
     */
    public Answer getFinalRoundAnswer(int index) {
        Answer answer = null;
        if (userAnswersArray != null) {
            answer = new Answer();
            String answerString = userAnswersArray.get(index);
            int userAnswerMatch = userAnswerMatchArray.get(index);
            answer.setAnswer(answerString);
            if (userAnswerMatch >= 0) {
                int matchScore = scoresArray.get(userAnswerMatch);
                answer.setScore(matchScore);
            }
            else {
                answer.setScore(100);
            }
            return answer;
        }
        return answer;
    }
    /**
     * Keeps only answers whose match is a valid position in scoresArray, so unmatched answers drop
     * out and the result can be shorter than userAnswersArray. setIndex keeps each kept answer's
     * original position.
     */
    public List<Answer> getSinglePlayerQuestionAnswers() {
        List<Answer> results = new ArrayList<Answer>();
        if (userAnswersArray != null) {
            for (int i = 0; i < userAnswersArray.size(); i++) {
                int index = userAnswerMatchArray.get(i);
                if ((index >= 0) && (index < scoresArray.size())) {
                    Answer answer = new Answer();
                    String answerString = userAnswersArray.get(i);
                    answer.setAnswer(answerString);
                    int matchScore = scoresArray.get(index);
                    answer.setScore(matchScore);
                    answer.setIndex(i);
                    results.add(answer);
                }
            }
        }
        return results;
    }

    /**
     * Collects every answer whose score is 0. Requires answersArray and scoresArray to be set,
     * with scoresArray at least as long as answersArray.
     */
    public List<Answer> getPointlessAnswers() {
        List<Answer> results = new ArrayList<Answer>();
        int numberOfAnswers = answersArray.size();
        for (int i = 0; i < numberOfAnswers; i++) {
            String answerString = answersArray.get(i);
            int score = scoresArray.get(i);
            if (score == 0) {
                Answer answer = new Answer();
                answer.setScore(0);
                answer.setAnswer(answerString);
                results.add(answer);
            }
        }
        return results;
    }

    /**
     * Counts the matched single-player answers that scored 0, reusing the filtering in
     * getSinglePlayerQuestionAnswers.
     */
    public int getSinglePlayerPointlessCount() {
        List<Answer> results = getSinglePlayerQuestionAnswers();
        int count = 0;
        if (results != null) {
            for (Answer answer : results) {
                if (answer.getScore() == 0) {
                    count++;
                }
            }
        }
        else {
            return 0;
        }
        return count;
    }

    /**
     * Answers are shared by turn: positions 0 and 3 go to player 1 and all others to player 2.
     * With scores [10, 20, 30, 5], player 1 has 15 and player 2 has 50. Any playerNumber other
     * than 1 gets player 2's total.
     */
    public int getPlayerTotalScore(int playerNumber) {
        List<Answer> answers = null;
        if (type == QuestionType.MULTIPLE_CHOICE) {
            answers = getMultipleQuestionAnswers();
        }
        else {
            answers = getAnswerObjects();
        }
        int player1Points = 0;
        int player2Points = 0;
        for (int i = 0; i < answers.size(); i++) {
            Answer answer = answers.get(i);
            if (i == 0 || i == 3) {
                player1Points += answer.getScore();
            }
            else {
                player2Points += answer.getScore();
            }
        }
        if (playerNumber == 1) {
            return player1Points;
        }
        else {
            return player2Points;
        }
    }

    /**
     * Turns a user answer position into its match value, then searches by that match. If an
     * earlier answer has the same match, that earlier answer is returned instead.
     */
    public Answer getSinglePlayerQuestionAnswerByAnswerNumber(int index) {
        int answerIndex = userAnswerMatchArray.get(index);
        return getSinglePlayerQuestionAnswer(answerIndex);
    }

    /**
     * Here index is a match value, that is, a position in scoresArray. Returns the first user
     * answer that matched it, or null if none did.
     */
    public Answer getSinglePlayerQuestionAnswer(int index) {
        Answer answer = null;
        if (userAnswersArray != null) {
            for (int i = 0; i < userAnswersArray.size(); i++) {
                int thisIndex = userAnswerMatchArray.get(i);
                if (index == thisIndex) {
                    answer = new Answer();
                    String answerString = userAnswersArray.get(i);
                    answer.setAnswer(answerString);
                    int matchScore = scoresArray.get(index);
                    answer.setScore(matchScore);
                    answer.setIndex(i);
                    return answer;
                }
            }
        }
        return answer;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes show up in this question
     * and in every method above that reads scores.
     */
    public List<Integer> getScoresArray() {
        return scoresArray;
    }

    public List<String> getQuestionsArray() {
        return questionsArray;
    }

    /**
     * Stores the given list by reference; deepCopy passes in fresh copies, so copies do not share
     * lists with the original.
     */
    public void setQuestionsArray(List<String> questionsArray) {
        this.questionsArray = questionsArray;
    }

    public List<String> getAnswersArray() {
        return answersArray;
    }

    public void setAnswersArray(List<String> answersArray) {
        this.answersArray = answersArray;
    }

    public List<String> getAcceptsArray() {
        return acceptsArray;
    }

    public void setAcceptsArray(List<String> acceptsArray) {
        this.acceptsArray = acceptsArray;
    }

    public List<String> getUserAnswersArray() {
        return userAnswersArray;
    }

    public void setUserAnswersArray(List<String> userAnswersArray) {
        this.userAnswersArray = userAnswersArray;
    }

    public List<Integer> getUserAnswerMatchArray() {
        return userAnswerMatchArray;
    }

    public void setUserAnswerMatchArray(List<Integer> userAnswerMatchArray) {
        this.userAnswerMatchArray = userAnswerMatchArray;
    }

    public List<Integer> getIndexesArray() {
        return indexesArray;
    }

    public void setIndexesArray(List<Integer> indexesArray) {
        this.indexesArray = indexesArray;
    }

    public String getMyid() {
        return myid;
    }

    public void setMyid(String myid) {
        this.myid = myid;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getExtra_text() {
        return extra_text;
    }

    public void setExtra_text(String extra_text) {
        this.extra_text = extra_text;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public QuestionType getType() {
        return type;
    }

    public void setType(QuestionType type) {
        this.type = type;
    }

    /**
     * Scores line up by position with answersArray, and the Answer methods use each match value or
     * option index as a position in this list.
     */
    public void setScoresArray(List<Integer> scoresArray) {
        this.scoresArray = scoresArray;
    }

    /**
     * Holds -1 until a hint index is stored; deepCopy carries this value over unchanged.
     */
    public int getPlayer1_hint_index() {
        return player1_hint_index;
    }

    public void setPlayer1_hint_index(int player1_hint_index) {
        this.player1_hint_index = player1_hint_index;
    }

    public int getPlayer2_hint_index() {
        return player2_hint_index;
    }

    public void setPlayer2_hint_index(int player2_hint_index) {
        this.player2_hint_index = player2_hint_index;
    }

    public int getPlayer1_reveal_index() {
        return player1_reveal_index;
    }

    public void setPlayer1_reveal_index(int player1_reveal_index) {
        this.player1_reveal_index = player1_reveal_index;
    }

    public int getPlayer2_reveal_index() {
        return player2_reveal_index;
    }

    public void setPlayer2_reveal_index(int player2_reveal_index) {
        this.player2_reveal_index = player2_reveal_index;
    }

    /**
     * Reports the stored deleted flag; nothing in this class reads it, and deepCopy copies it.
     */
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public SinglePlayerOpponent getOpponent() {
        return opponent;
    }

    /**
     * Stored by reference as an enum constant; deepCopy gives the copy the same opponent.
     */
    public void setOpponent(SinglePlayerOpponent opponent) {
        this.opponent = opponent;
    }
}
