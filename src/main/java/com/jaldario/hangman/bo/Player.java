/*
 * Holds one hangman player's saved state: the language chosen per levels package, the current,
 * suggested, unlocked and purchased levels keyed by package and language, per-level scores with
 * played-word history, the credit balance with pending credit records, and ad and hint flags. The
 * nested identifier classes serve as map keys, so their equals and hashCode decide which stored
 * entry a lookup finds. Game code reaches level states through prepareLevel, which creates them on
 * demand, and word picking skips played words until too few remain. The createNew factories
 * rebuild every part from the christmas package's Player, and readObject upgrades older serialized
 * forms into the package-aware maps.
 */
package com.jaldario.hangman.bo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import com.jaldario.hangman.bo.HangmanLevel.LevelsPackage;

/**
 * Serializable, so each map and nested type stored in its fields is written with it; readObject at
 * the end repairs fields that older streams lack.
 */
public final class Player implements Serializable {

	/**
	 * Called by purchaseCredits and expenseCredits after the credit record is stored, with its
	 * generated id and the signed amount.
	 */
	public static interface OnCreditsListener {

		public void onCredits(String transactionId, int credits);
	}

	public static enum AnalyticsEvent {

		GameStart,
		GameGivenUp,
		GameQuitted,
		GameWordNotFound,
		GameWordFound,
		GameHintDisplay,
		GameHintBuy,
		GameLetterRemoveBuy,
		GameJokerBuy,
		GameUnveiledLetterBuy,
		GameWordSkipBuy,
		GameResurrection,
		GameReplay;

		/**
		 * Only these six events are multiplied by a price in computeCreditsExpensed; every other
		 * event is counted but never priced.
		 */
		public boolean isOption() {

			return this == GameHintDisplay
					|| this == GameLetterRemoveBuy
					|| this == GameJokerBuy
					|| this == GameUnveiledLetterBuy
					|| this == GameWordSkipBuy
					|| this == GameResurrection;
		}
	}

	/**
	 * Counts how often each event happened; an event with no key in the map counts as zero.
	 */
	public static class Analytics implements Serializable {

		private static final long								serialVersionUID	= 1L;

		/**
		 * Read and written only by the synchronized methods below, which is how concurrent
		 * increments avoid losing counts.
		 */
		protected final Map<AnalyticsEvent, Integer>	analyticsEvents		= new HashMap<AnalyticsEvent, Integer>();

		/**
		 * Lists every event in declaration order, zeros included, for example "GameStart=3,
		 * GameGivenUp=0, ...".
		 */
		@Override
		public String toString() {

			StringBuilder analyticsString = new StringBuilder();
			for (AnalyticsEvent analyticsEvent : AnalyticsEvent.values()) {
				if (analyticsString.length() > 0) {
					analyticsString.append(", ");
				}
				analyticsString.append(analyticsEvent.toString());
				analyticsString.append("=");
				analyticsString.append(this.get(analyticsEvent));
			}
			return analyticsString.toString();
		}

		public synchronized int get(AnalyticsEvent analyticsEvent) {

			Integer analyticsEventValue = this.analyticsEvents.get(analyticsEvent);
			return analyticsEventValue == null ? 0 : analyticsEventValue.intValue();
		}

		/**
		 * Sums count times price over the option events only, so optionPrices needs a price for
		 * each option event that has a count. Example: 3 GameHintDisplay at 5 and 1 GameJokerBuy
		 * at 10 give 25.
		 */
		public synchronized int computeCreditsExpensed(final Map<AnalyticsEvent, Integer> optionPrices) {

			int creditsExpensed = 0;
			for (Map.Entry<AnalyticsEvent, Integer> entry : this.analyticsEvents.entrySet()) {
				if (!entry.getKey().isOption()) {
					continue;
				}
				creditsExpensed += entry.getValue() * optionPrices.get(entry.getKey());
			}
			return creditsExpensed;
		}

		/**
		 * The read and put are one read-modify-write, so the lock keeps two callers from both
		 * writing the same count plus one; final keeps subclasses from replacing it.
		 */
		protected final synchronized void incrementAnalyticsEvent(AnalyticsEvent analyticsEvent) {

			Integer analyticsEventValue = this.analyticsEvents.get(analyticsEvent);
			if (analyticsEventValue == null) {
				this.analyticsEvents.put(analyticsEvent, Integer.valueOf(1));
			}
			else {
				this.analyticsEvents.put(analyticsEvent, Integer.valueOf(analyticsEventValue.intValue() + 1));
			}
		}
	}

	/**
	 * Keeps all-time counters in the inherited map plus one Analytics per week, both updated by
	 * onAnalyticsEvent.
	 */
	public static final class PlayerAnalytics extends Analytics {

		/**
		 * Only the id is carried over; event counts from the source start again at zero.
		 */
		public static PlayerAnalytics createNewPlayerAnalytics(com.jaldario.hangman.christmas.bo.Player.PlayerAnalytics playerAnalytics) {
			
			return new PlayerAnalytics(playerAnalytics.id);
		}
		
		private static final long serialVersionUID = 1L;
		/**
		 * Keyed by week number; a bucket appears the first time an event is recorded in that week.
		 */
		public final Map<Integer, Analytics>	analytics		= new HashMap<Integer, Analytics>();
		public final String																					id;

		public PlayerAnalytics(String id) {

			this.id = id;
		}

		/**
		 * Sums the weekly buckets and ignores the inherited totals, which hold the same events
		 * again and would double the result.
		 */
		@Override
		public synchronized int computeCreditsExpensed(final Map<AnalyticsEvent, Integer> optionPrices) {

			int creditsExpensed = 0;
			for (Map.Entry<Integer, Analytics> entry : this.analytics.entrySet()) {
				creditsExpensed += entry.getValue().computeCreditsExpensed(optionPrices);
			}
			return creditsExpensed;
		}

		/**
		 * Each event raises both the all-time count and that week's count, so the totals equal the
		 * sum of the weeks.
		 */
		public void onAnalyticsEvent(int week, AnalyticsEvent analyticsEvent) {

			this.incrementAnalyticsEvent(analyticsEvent);
			this.getSubAnalytics(week).incrementAnalyticsEvent(analyticsEvent);
		}

		/**
		 * Synchronized so two callers for a new week cannot each create a bucket and lose one of
		 * them.
		 */
		private synchronized Analytics getSubAnalytics(int week) {

			Analytics analytics = this.analytics.get(Integer.valueOf(week));
			if (analytics == null) {
				analytics = new Analytics();
				this.analytics.put(Integer.valueOf(week), analytics);
			}
			return analytics;
		}
	}

	/**
	 * Accumulates how many credit requests were made, their total size and the total credits
	 * bought.
	 */
	public static final class CreditAnalytics implements Serializable {

		/**
		 * Copies the id and all three counters, unlike createNewPlayerAnalytics.
		 */
		public static CreditAnalytics createNewCreditAnalytics(com.jaldario.hangman.christmas.bo.Player.CreditAnalytics creditAnalytics) {
			
			CreditAnalytics ret = new CreditAnalytics(creditAnalytics.id);
			
			ret.creditsAskedCount = creditAnalytics.creditsAskedCount;
			ret.creditsAskedSum = creditAnalytics.creditsAskedSum;
			ret.creditsPurchasedSum = creditAnalytics.creditsPurchasedSum;
			
			return ret;
		}
		
		private static final long	serialVersionUID	= 1L;
		public final String				id;
		public int								creditsAskedSum;
		public int								creditsAskedCount;
		public int								creditsPurchasedSum;

		public CreditAnalytics(String id) {

			this.id = id;
		}

		@Override
		public String toString() {

			return "creditsAskedSum=" + this.creditsAskedSum + ",creditsAskedCount=" + this.creditsAskedCount + ",creditsPurchasedSum=" + this.creditsPurchasedSum;
		}

		/**
		 * Example: requests of 5 then 8 leave creditsAskedCount at 2 and creditsAskedSum at 13.
		 */
		public void onCreditsAsked(int required) {

			this.creditsAskedCount++;
			this.creditsAskedSum += required;
		}

		public void onCreditPurchased(int purchased) {

			this.creditsPurchasedSum += purchased;
		}
	}

	/**
	 * Per-level record of played words and scores, created on demand by Player.prepareLevel.
	 */
	public static final class LevelState implements Serializable {

		/**
		 * Copies both word sets and both scores; the setters do no comparison, so the best score
		 * is taken as stored.
		 */
		public static LevelState createNewLevelState(com.jaldario.hangman.christmas.bo.Player.LevelState levelState) {
			LevelState ret = new LevelState();
			ret.wonWords.addAll(levelState.wonWords);
			ret.lostWords.addAll(levelState.lostWords);
			
			ret.setScore(levelState.getCurrentScore());
			ret.setBestScore(levelState.getBestScore());
			
			return ret;
		}
		
		private static final long	serialVersionUID	= 1L;
		/**
		 * The two sets are separate, so a word added to both counts twice in getPlayedWordsCount.
		 */
		public final Set<String>	wonWords			= new HashSet<String>();
		public final Set<String>	lostWords			= new HashSet<String>();
		private long					currentScore		= 0;
		private long					bestScore			= 0;

		public LevelState() {

		}

		public long getCurrentScore() {

			return this.currentScore;
		}

		public void setScore(long score) {

			this.currentScore = score;
		}

		public long getBestScore() {

			return this.bestScore;
		}

		public void setBestScore(long bestScore) {

			this.bestScore = bestScore;
		}

		/**
		 * Compared by clearWordsIfNecessary against the level's word list to decide when the
		 * history is reset.
		 */
		public int getPlayedWordsCount() {

			return this.wonWords.size() + this.lostWords.size();
		}

		public boolean hasPlayedWord(String word) {

			return this.wonWords.contains(word) || this.lostWords.contains(word);
		}

		public void addWonWord(String word) {

			this.wonWords.add(word);
		}

		public void addLostWord(String word) {

			this.lostWords.add(word);
		}

		/**
		 * Only the word history goes; current and best scores stay.
		 */
		public void clearPlayedWords() {

			this.wonWords.clear();
			this.lostWords.clear();
		}
	}

	/**
	 * Signed credit amount of one transaction: positive from purchaseCredits, negative from
	 * expenseCredits.
	 */
	public static final class PurchaseState implements Serializable {

		public static PurchaseState createNewPurchaseState(com.jaldario.hangman.christmas.bo.Player.PurchaseState purchaseState) {
			
			return new PurchaseState(purchaseState.credits);
		}
		
		private static final long	serialVersionUID	= 1L;
		public final int				credits;

		/**
		 * Private, so records are made only by Player's credit methods and createNewPurchaseState.
		 */
		private PurchaseState(int purchasedCredits) {

			this.credits = purchasedCredits;
		}
	}

	/**
	 * Map key for levelStates: one package, level and language name a level.
	 */
	public static final class LevelIdentifier implements Serializable {

		public static LevelIdentifier createNewLevelIdentifier(com.jaldario.hangman.christmas.bo.Player.LevelIdentifier levelIdentifier) {
			return new LevelIdentifier(HangmanLevel.LevelsPackage.createNewLevelsPackage(levelIdentifier.levelsPackage), levelIdentifier.level, levelIdentifier.language);
		}
		
		private static final long serialVersionUID = 1L;
		public final LevelsPackage levelsPackage;
		public final int level;
		public final String language;
		
		private LevelIdentifier(LevelsPackage levelsPackage, int level, String language) {
			
			super();
			this.levelsPackage = levelsPackage;
			this.level = level;
			this.language = language;
		}
		
		/**
		 * Uses the same three fields as equals, so equal identifiers land in the same hash bucket.
		 */
		@Override
		public int hashCode() {

			final int prime = 31;
			int result = 1;
			result = prime * result + (this.language == null ? 0 : this.language.hashCode());
			result = prime * result + this.level;
			result = prime * result + (this.levelsPackage == null ? 0 : this.levelsPackage.hashCode());
			return result;
		}

		/**
		 * Languages are compared by value, while packages are compared by reference with ==, so
		 * two distinct but equal package objects do not match.
		 */
		@Override
		public boolean equals(Object obj) {

			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (this.getClass() != obj.getClass())
				return false;
			final LevelIdentifier other = (LevelIdentifier) obj;
			if (this.language == null) {
				if (other.language != null)
					return false;
			}
			else if (!this.language.equals(other.language))
				return false;
			if (this.level != other.level)
				return false;
			if (this.levelsPackage != other.levelsPackage)
				return false;
			return true;
		}

		// Identifiers serialized before packages existed belong to the default package
		private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {

			// Must run first so levelsPackage holds whatever the stream contained before it is
			// checked for null.
			stream.defaultReadObject();
			if(this.levelsPackage == null) {
				try {
					
					// The field is final, so it can only be set after deserialization through
					// reflection; if that fails the exception is ignored and the field stays null.
					Field field = LevelIdentifier.class.getDeclaredField("levelsPackage");
					field.setAccessible(true);
					field.set(this, LevelsPackage.Default);
				}
				catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Map key pairing a package with a language; used by every per-language level map of Player.
	 */
	public static final class PackageLanguageIdentifier implements Serializable {

		private static final long serialVersionUID = 1L;
		
		/**
		 * Builds a fresh key on each call; lookups work because equals and hashCode compare the
		 * two fields.
		 */
		public static PackageLanguageIdentifier from(LevelsPackage levelsPackage, String language) {
			
			return new PackageLanguageIdentifier(levelsPackage, language);
		}
		
		/**
		 * Converts the package through its own factory so the key refers to a package of this
		 * code, not of the christmas code.
		 */
		public static PackageLanguageIdentifier createNewPackageLanguageIdentifier(com.jaldario.hangman.christmas.bo.Player.PackageLanguageIdentifier packageLanguageIdentifier) {
		
				LevelsPackage levelsPackage = LevelsPackage.createNewLevelsPackage(packageLanguageIdentifier.levelsPackage);
				return new PackageLanguageIdentifier(levelsPackage, packageLanguageIdentifier.language);
		}
		
		
		public final LevelsPackage levelsPackage;
		public final String language;
		
		private PackageLanguageIdentifier(LevelsPackage levelsPackage, String language) {
			
			super();
			this.levelsPackage = levelsPackage;
			this.language = language;
		}
		
		@Override
		public int hashCode() {

			final int prime = 31;
			int result = 1;
			result = prime * result + (this.language == null ? 0 : this.language.hashCode());
			result = prime * result + (this.levelsPackage == null ? 0 : this.levelsPackage.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {

			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (this.getClass() != obj.getClass())
				return false;
			final PackageLanguageIdentifier other = (PackageLanguageIdentifier) obj;
			if (this.language == null) {
				if (other.language != null)
					return false;
			}
			else if (!this.language.equals(other.language))
				return false;
			if (this.levelsPackage != other.levelsPackage)
				return false;
			return true;
		}
	}
	/**
	 * Every player built by createNewPlayer gets this id, whatever id the source player had.
	 */
	public static final String					PLAYER_ID					= "player";
	private static final long					serialVersionUID			= 1L;
	/**
	 * Threshold for word history: lists this short never reset it, and longer ones reset once 20
	 * or fewer words stay unplayed.
	 */
	private static final int					MINIMUM_WORDS_COUNT		= 20;

	public final String								id;
	/**
	 * Level numbers unlocked per package and language; the sets keep insertion order when made by
	 * unlockLevel or isUnlocked.
	 */
	public final Map<PackageLanguageIdentifier, Set<Integer>>	newUnlockedLevels		= new HashMap<PackageLanguageIdentifier, Set<Integer>>();
	public final Map<PackageLanguageIdentifier, Set<Integer>>	newPurchasedLevels	= new Hashtable<PackageLanguageIdentifier, Set<Integer>>();
	/**
	 * Current level per package and language, set by setLevel and setLanguage and read by
	 * getLevel.
	 */
	public final Map<PackageLanguageIdentifier, Integer>			newLevels				= new HashMap<PackageLanguageIdentifier, Integer>();
	public final Map<LevelsPackage, String>						languages				= new Hashtable<LevelsPackage, String>();
	/**
	 * Insertion-ordered, so setLanguage and getBestScore see states in the order the levels were
	 * first prepared.
	 */
	public final Map<LevelIdentifier, LevelState>	levelStates					= new LinkedHashMap<LevelIdentifier, LevelState>();
	/**
	 * Credit records still waiting for acknownledgePurchase; every access locks on this map.
	 */
	public final Map<String, PurchaseState>					purchaseStates				= new LinkedHashMap<String, PurchaseState>();
	/**
	 * A level proposed by unlockLevel, cleared again by setLevel; not final because readObject
	 * assigns it.
	 */
	public Map<PackageLanguageIdentifier, Integer>					newSuggestedLevels = new HashMap<PackageLanguageIdentifier, Integer>();

	/**
	 * The deprecated fields exist only so older streams still fill them; readObject moves their
	 * data into the new maps and then sets them to null.
	 */
	@Deprecated
	private final Map<String, Set<Integer>>	unlockedLevels			= new HashMap<String, Set<Integer>>();
	@Deprecated
	private final Map<String, Set<Integer>>	purchasedLevels		= new Hashtable<String, Set<Integer>>();
	
	
	/**
	 * New players start with ads shown and no unlimited hints.
	 */
	private boolean								displayAd				= true;
	private boolean								hasUnlimitedHints		= false;
	private int										credits					= 0;
	@Deprecated
	private Map<String, Integer>				levels					= new HashMap<String, Integer>();
	@Deprecated
	private Map<String, Integer>				suggestedLevels	= new HashMap<String, Integer>();
	@Deprecated
	private String					language;

	/**
	 * Builds a fresh player from the christmas Player, converting each key with the matching
	 * createNew factory and rebuilding level and purchase states.
	 */
	public static Player createNewPlayer(final com.jaldario.hangman.christmas.bo.Player player) {
	
		Player ret = new Player(PLAYER_ID);
		
		for(Map.Entry<com.jaldario.hangman.christmas.bo.Player.PackageLanguageIdentifier, Integer> entry : player.newLevels.entrySet()) {
			ret.newLevels.put(Player.PackageLanguageIdentifier.createNewPackageLanguageIdentifier(entry.getKey()), entry.getValue());
		}

		for(Map.Entry<com.jaldario.hangman.christmas.bo.Player.PackageLanguageIdentifier, Set<Integer>> entry : player.newUnlockedLevels.entrySet()) {
			// The Set values are put as they are, so both players hold the same set objects.
			ret.newUnlockedLevels.put(Player.PackageLanguageIdentifier.createNewPackageLanguageIdentifier(entry.getKey()), entry.getValue());
		}
		
		for(Map.Entry<com.jaldario.hangman.christmas.bo.Player.PackageLanguageIdentifier, Set<Integer>> entry : player.newPurchasedLevels.entrySet()) {
			ret.newPurchasedLevels.put(Player.PackageLanguageIdentifier.createNewPackageLanguageIdentifier(entry.getKey()), entry.getValue());
		}
		
		for(Map.Entry<com.jaldario.hangman.christmas.bo.HangmanLevel.LevelsPackage, String> entry : player.languages.entrySet()) {
			ret.languages.put(HangmanLevel.LevelsPackage.createNewLevelsPackage(entry.getKey()), entry.getValue());
		}
		
		for(Map.Entry<com.jaldario.hangman.christmas.bo.Player.LevelIdentifier, com.jaldario.hangman.christmas.bo.Player.LevelState> entry : player.levelStates.entrySet()) {
			ret.levelStates.put(Player.LevelIdentifier.createNewLevelIdentifier(entry.getKey()), Player.LevelState.createNewLevelState(entry.getValue()));
		}
		
		for(Map.Entry<String, com.jaldario.hangman.christmas.bo.Player.PurchaseState> entry : player.purchaseStates.entrySet()) {
			ret.purchaseStates.put(entry.getKey(), Player.PurchaseState.createNewPurchaseState(entry.getValue()));
		}
		
		for(Map.Entry<com.jaldario.hangman.christmas.bo.Player.PackageLanguageIdentifier, Integer> entry : player.newSuggestedLevels.entrySet()) {
			ret.newSuggestedLevels.put(Player.PackageLanguageIdentifier.createNewPackageLanguageIdentifier(entry.getKey()), entry.getValue());
		}
		
		// There is no setter for false, so the flag is copied only when set; the new player starts
		// with it false.
		if(player.hasUnlimitedHints()) {
			ret.setHasUnlimitedHints();
		}
		ret.setDisplayAd(player.isDisplayAd());
		ret.setCredits(player.getCredits());
		
		return ret;
	}
	
	public Player(String playerId) {

		this.id = playerId;
	}

	public boolean isDisplayAd() {

		return this.displayAd;
	}

	public void setDisplayAd(boolean displayAd) {

		this.displayAd = displayAd;
	}

	public boolean hasUnlimitedHints() {

		return this.hasUnlimitedHints;
	}

	public void setHasUnlimitedHints() {

		this.hasUnlimitedHints = true;
	}

	public int getCredits() {

		return this.credits;
	}

	public void setCredits(int credits) {

		this.credits = credits;
	}

	/**
	 * Returns a copy in insertion order taken under the lock, so callers may iterate it while
	 * other threads add or acknowledge records.
	 */
	public Map<String,Integer> getPendingCredits() {
		
		Map<String,Integer> pendingCredits = new LinkedHashMap<String, Integer>();
		synchronized(this.purchaseStates) {
			
			for(Map.Entry<String, PurchaseState> entry : this.purchaseStates.entrySet()) {
				pendingCredits.put(entry.getKey(), entry.getValue().credits);
			}
		}
		return pendingCredits;
	}
	
	/**
	 * Adds to the balance first, then stores a pending record under a random UUID and returns that
	 * id for later acknowledgement.
	 */
	public String purchaseCredits(int credits, boolean removeAd, OnCreditsListener onCreditsListener) {

		if (removeAd) {
			this.displayAd = false;
		}
		this.credits += credits;
		
		String id = java.util.UUID.randomUUID().toString();
		synchronized (this.purchaseStates) {
			this.purchaseStates.put(id, new com.jaldario.hangman.bo.Player.PurchaseState(credits));
		}
		// The listener runs after the lock is released, so it may call back into the credit
		// methods.
		if (onCreditsListener != null) {
			onCreditsListener.onCredits(id, credits);
		}
		return id;
	}

	/**
	 * Refuses a spend that would make the balance negative and returns null with nothing changed.
	 * Example: balance 10, spend 15 gives null; spend 4 leaves 6 and records -4.
	 */
	public String expenseCredits(int credits, OnCreditsListener onCreditsListener) {

		if (this.credits - credits < 0) {
			return null;
		}
		this.credits -= credits;
		// Negated so the stored record and the listener both see a spend as a negative amount.
		credits = -credits;

		String id = java.util.UUID.randomUUID().toString();
		synchronized (this.purchaseStates) {
			this.purchaseStates.put(id, new com.jaldario.hangman.bo.Player.PurchaseState(credits));
		}
		if (onCreditsListener != null) {
			onCreditsListener.onCredits(id, credits);
		}
		return id;
	}

	/**
	 * Drops the pending record with this id; an unknown id leaves the map unchanged.
	 */
	public void acknownledgePurchase(String id, long time) {

		synchronized (this.purchaseStates) {
			this.purchaseStates.remove(id);
		}
	}

	/**
	 * Looks up the package's current language, then that language's level; either lookup missing
	 * gives 0.
	 */
	public int getLevel(LevelsPackage levelsPackage) {

		String language = this.getLanguage(levelsPackage);
		if (language == null) {
			return 0;
		}
		Integer level = this.newLevels.get(PackageLanguageIdentifier.from(levelsPackage, language));
		return level == null ? 0 : level.intValue();
	}

	/**
	 * The level comes from the package's stored language through getLevel, while the language in
	 * the identifier is the argument.
	 */
	public LevelIdentifier getLevelIdentifier(LevelsPackage levelsPackage, String language) {

		return new LevelIdentifier(levelsPackage, this.getLevel(levelsPackage), language);
	}

	/**
	 * Highest unlocked level of the package across all languages that have an unlocked set.
	 * Example: sets {0, 3} for one language and {0, 5} for another give 5.
	 */
	public int getBestLevel(LevelsPackage levelsPackage) {

		int bestLevel = 0;
		for (PackageLanguageIdentifier lpli : this.newUnlockedLevels.keySet()) {
			if(lpli.levelsPackage != levelsPackage) {
				continue;
			}
			int levelCandidate = this.getBestLevel(levelsPackage, lpli.language);
			if (levelCandidate > bestLevel) {
				bestLevel = levelCandidate;
			}
		}
		return bestLevel;
	}

	/**
	 * Falls back to the current level when no suggestion is stored for the key.
	 */
	public int getSuggestedLevel(LevelsPackage levelsPackage, String language) {

		PackageLanguageIdentifier key = PackageLanguageIdentifier.from(levelsPackage, language);
		Integer suggestedLevel = this.newSuggestedLevels.get(key);
		return suggestedLevel == null ? this.newLevels.get(key) : suggestedLevel;
	}

	public int getBestLevel(LevelsPackage levelsPackage, String language) {

		int bestLevel = 0;
		Set<Integer> levels = this.newUnlockedLevels.get(PackageLanguageIdentifier.from(levelsPackage, language));
		if (levels == null) {
			return 0;
		}
		for (Integer levelCandidate : levels) {
			if (levelCandidate > bestLevel) {
				bestLevel = levelCandidate;
			}
		}
		return bestLevel;
	}

	/**
	 * Removing the suggestion makes getSuggestedLevel return this level afterwards.
	 */
	public void setLevel(LevelsPackage levelsPackage, String language, int level) {
		PackageLanguageIdentifier key = PackageLanguageIdentifier.from(levelsPackage, language);
		this.newLevels.put(key, level);
		newSuggestedLevels.remove(key);
	}
	
	/**
	 * Only unlocks are cleared; purchased levels, suggestions and current levels stay.
	 */
	public void lockLevels() {
		
		this.newUnlockedLevels.clear();
	}

	/**
	 * Records the level as unlocked and makes it the suggested level for this package and
	 * language.
	 */
	public void unlockLevel(LevelsPackage levelsPackage, String language, HangmanLevel hangmanLevel, boolean purchased, boolean flipped) {

		PackageLanguageIdentifier key = PackageLanguageIdentifier.from(levelsPackage, language);
		Set<Integer> levels = this.newUnlockedLevels.get(key);
		if (levels == null) {
			levels = new LinkedHashSet<Integer>();
			this.newUnlockedLevels.put(key, levels);
		}
		levels.add(hangmanLevel.level);
		this.newSuggestedLevels.put(key, hangmanLevel.level);
		
		// A new set holding only this level is stored for the key, in place of any set stored
		// before.
		if(purchased) {		
			levels = new LinkedHashSet<Integer>();
			this.newPurchasedLevels.put(key, levels);
			levels.add(hangmanLevel.level);
		}
	}

	/**
	 * A first query creates an empty set for the key, seeded with level 0 for the Default package,
	 * so that package's level 0 counts as unlocked from the start, also after lockLevels.
	 */
	public boolean isUnlocked(LevelsPackage levelsPackage, String language, int level) {

		PackageLanguageIdentifier key = PackageLanguageIdentifier.from(levelsPackage, language);
		Set<Integer> levels = this.newUnlockedLevels.get(key);
		if (levels == null) {
			levels = new LinkedHashSet<Integer>();
			this.newUnlockedLevels.put(key, levels);
			if(levelsPackage == LevelsPackage.Default) {
				levels.add(0);
			}
		}
		return levels.contains(level);
	}
	
	/**
	 * Returns the stored set itself when present; otherwise a new empty set that is not stored, so
	 * adding to it changes nothing.
	 */
	public Set<Integer> getPurchasedLevels(LevelsPackage levelsPackage, String language) {

		PackageLanguageIdentifier key = PackageLanguageIdentifier.from(levelsPackage, language);
		Set<Integer> levels = this.newPurchasedLevels.get(key);
		if(levels == null) {
			levels = new HashSet<Integer>();
		}
		return levels;
	}

	/**
	 * Null until setLanguage has run for the package.
	 */
	public String getLanguage(LevelsPackage levelsPackage) {

		return this.languages.get(levelsPackage);
	}
	
	/**
	 * The daily word uses the language chosen for the Default package.
	 */
	public String getDailyWordLanguage() {
	
		return this.languages.get(LevelsPackage.Default);
	}

	public void setLanguage(LevelsPackage levelsPackage, String language, int initialLevel) {

		this.languages.put(levelsPackage, language);
		// MIN_VALUE marks that no level state was found. Only the level states of this package in
		// this language count. Example: states for levels 2 and 5 resume at 5, and none fall back
		// to initialLevel.
		int lastLevel = Integer.MIN_VALUE;
		for(Map.Entry<LevelIdentifier, LevelState> entry : this.levelStates.entrySet()) {
			if(entry.getKey().levelsPackage == levelsPackage && entry.getKey().language.equals(language) && entry.getKey().level > lastLevel) {
				lastLevel = entry.getKey().level;
			}
		}
		this.newLevels.put(PackageLanguageIdentifier.from(levelsPackage, language), lastLevel != Integer.MIN_VALUE ? lastLevel : initialLevel);
	}

	/**
	 * 0 when the level was never prepared or its state was removed by resetScores.
	 */
	public long getScore(LevelsPackage levelsPackage, String language, int level) {

		LevelState levelState = this.levelStates.get(new LevelIdentifier(levelsPackage, level, language));
		return levelState == null ? 0 : levelState.getCurrentScore();
	}

	/**
	 * Highest best score across every level of every package and language, or 0 when there are no
	 * states.
	 */
	public long getBestScore() {

		long bestScore = 0;
		for(Map.Entry<LevelIdentifier, LevelState> levelState : this.levelStates.entrySet()) {
			LevelState levelStateValue = levelState.getValue();
			if(levelStateValue != null && levelStateValue.getBestScore() > bestScore) {
				bestScore = levelStateValue.getBestScore();
			}
		}
		return bestScore;
	}

	public long getBestScore(LevelsPackage levelsPackage, String language, int level) {

		LevelState levelState = this.levelStates.get(new LevelIdentifier(levelsPackage, level, language));
		return levelState == null ? 0 : levelState.getBestScore();
	}
	
	/**
	 * Creates the level state when needed; the best score only rises. Example: best 120, score 90
	 * leaves best 120; score 150 makes both 150.
	 */
	public void setScore(LevelsPackage levelsPackage, String language, int level, long score) {

		LevelState levelState = this.prepareLevel(levelsPackage, language, level);
		levelState.setScore(score);
		if (score > levelState.getBestScore()) {
			levelState.setBestScore(score);
		}
	}

	/**
	 * Needs a non-empty words list, since the random pick takes an index below its size. Example
	 * with 30 words and 12 played: 18 unplayed remain, 30 minus 12 is not above 20, so history is
	 * cleared and the pick comes from all 30.
	 */
	public HangmanWord getNewWord(LevelsPackage levelsPackage, String language, int level, List<HangmanWord> words) {

		LevelState levelState = this.prepareLevel(levelsPackage, language, level);
		List<HangmanWord> filteredWords = new ArrayList<HangmanWord>();
		for (HangmanWord hangmanWord : words) {
			if (!levelState.hasPlayedWord(hangmanWord.word)) {
				filteredWords.add(hangmanWord);
			}
		}
		// The full list is checked as addWonWord does, so played words are not subtracted twice. An
		// empty filtered list makes the history clear, so the full list is used instead.
		if (!this.clearWordsIfNecessary(filteredWords.isEmpty() ? filteredWords : words, levelState)) {
			words = filteredWords;
		}
		// A new Random on each call; picks uniformly among the remaining candidates.
		return words.get(new Random().nextInt(words.size()));
	}

	/**
	 * The reset check runs before the word is recorded, so after a reset the won word is the first
	 * entry of the fresh history.
	 */
	public void addWonWord(LevelsPackage levelsPackage, String language, int level, List<HangmanWord> words, String word) {

		LevelState levelState = this.prepareLevel(levelsPackage, language, level);
		this.clearWordsIfNecessary(words, levelState);
		levelState.addWonWord(word);
	}

	/**
	 * Takes the level before the language, unlike addWonWord; the reset check again precedes
	 * recording the word.
	 */
	public void addLostWord(LevelsPackage levelsPackage, int level, String language, List<HangmanWord> words, String word) {

		LevelState levelState = this.prepareLevel(levelsPackage, language, level);
		this.clearWordsIfNecessary(words, levelState);
		levelState.addLostWord(word);
	}

	public void resetAd() {

		this.displayAd = true;
	}

	/**
	 * Drops scores and word histories of all levels; setLanguage then falls back to the initial
	 * level it is given.
	 */
	public void resetScores() {

		this.levelStates.clear();
	}

	public void resetUnlimitedHints() {

		this.hasUnlimitedHints = false;
	}
	
	/**
	 * Gets or creates the state for the level; a freshly built identifier finds the stored one
	 * through LevelIdentifier.equals and hashCode.
	 */
	private LevelState prepareLevel(LevelsPackage levelsPackage, String language, int level) {

		LevelIdentifier levelIdentifier = new LevelIdentifier(levelsPackage, level, language);
		LevelState levelState = this.levelStates.get(levelIdentifier);
		if (levelState == null) {
			levelState = new LevelState();
			this.levelStates.put(levelIdentifier, levelState);
		}
		return levelState;
	}

	/**
	 * Keeps history when the list holds at most 20 words or more than 20 remain unplayed; an empty
	 * list or 20 or fewer remaining clears it and returns true. Example: 50 words with 29 played
	 * keeps history; with 30 played it clears.
	 */
	private boolean clearWordsIfNecessary(List<HangmanWord> words, LevelState levelState) {

		if (words.size() > 0) {
			if (words.size() <= MINIMUM_WORDS_COUNT || words.size() - levelState.getPlayedWordsCount() > MINIMUM_WORDS_COUNT) {
				return false;
			}
		}
		levelState.clearPlayedWords();
		return true;
	}
	
	// Migrates the fields of older serialized versions to the package-aware maps
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {

		// Fields missing from an older stream are left null, since field initializers do not run
		// during deserialization, which is why each new map is checked below.
		stream.defaultReadObject();
		
		// An empty table here gives the purchase migration further down a map to iterate when both
		// purchase maps were missing.
		if(this.newPurchasedLevels == null && this.purchasedLevels == null) {
			
			try {
				Field field = Player.class.getDeclaredField("purchasedLevels");
				field.setAccessible(true);
				field.set(this, new Hashtable<Player.PackageLanguageIdentifier, Set<Integer>>());
			}
			catch (Exception e) {
			}
		}
		
		// Old per-language levels move under the Default package; the reflection is needed because
		// the field is final, and a failure is ignored.
		if(this.newLevels == null) {
			
			try {
				
				Field field = Player.class.getDeclaredField("newLevels");
				field.setAccessible(true);
				
				Hashtable<PackageLanguageIdentifier,Integer> value = new Hashtable<PackageLanguageIdentifier, Integer>();
				for(Map.Entry<String, Integer> entry : this.levels.entrySet()) {
					value.put(new PackageLanguageIdentifier(LevelsPackage.Default,entry.getKey()), entry.getValue());
				}
				field.set(this, value);
			}
			catch (Exception e) {
			}
		}
		
		// Same migration for suggestions; this field is not final but is set the same way.
		if(this.newSuggestedLevels == null) {
			
			try {
				
				Field field = Player.class.getDeclaredField("newSuggestedLevels");
				field.setAccessible(true);
				Hashtable<PackageLanguageIdentifier,Integer> value = new Hashtable<PackageLanguageIdentifier, Integer>();
				for(Map.Entry<String, Integer> entry : this.suggestedLevels.entrySet()) {
					value.put(new PackageLanguageIdentifier(LevelsPackage.Default, entry.getKey()), entry.getValue());
				}
				field.set(this, value);
			}
			catch (Exception e) {
			}
		}
		
		// Unlocked sets move under the Default package as the same set objects.
		if(this.newUnlockedLevels == null) {
			
			try {
				
				Field field = Player.class.getDeclaredField("newUnlockedLevels");
				field.setAccessible(true);
				Hashtable<PackageLanguageIdentifier,Set<Integer>> value = new Hashtable<PackageLanguageIdentifier, Set<Integer>>();
				for(Map.Entry<String, Set<Integer>> entry : this.unlockedLevels.entrySet()) {
					value.put(new PackageLanguageIdentifier(LevelsPackage.Default,entry.getKey()), entry.getValue());
				}
				field.set(this, value);
			}
			catch (Exception e) {
			}
		}
		
		// Runs after the block at the top, so purchasedLevels is never null here when both maps
		// were missing.
		if(this.newPurchasedLevels == null) {
			
			try {
				
				Field field = Player.class.getDeclaredField("newPurchasedLevels");
				field.setAccessible(true);
				
				Hashtable<PackageLanguageIdentifier,Set<Integer>> value = new Hashtable<PackageLanguageIdentifier, Set<Integer>>();
				for(Map.Entry<String, Set<Integer>> entry : this.purchasedLevels.entrySet()) {
					value.put(new PackageLanguageIdentifier(LevelsPackage.Default, entry.getKey()), entry.getValue());
				}
				field.set(this, value);
			}
			catch (Exception e) {
			}
		}
		
		// Migrated maps are Hashtables, which reject null keys and values, so every entry copied
		// into them must be non-null.
		if(this.languages == null) {
			
			try {
				
				Field field = Player.class.getDeclaredField("languages");
				field.setAccessible(true);
				
				Hashtable<LevelsPackage,String> value = new Hashtable<LevelsPackage,String>();
				// Older players had a single language, which becomes the default package's
				// language; one never chosen leaves the table empty, since Hashtable rejects null.
				if (this.language != null) {
					value.put(LevelsPackage.Default, this.language);
				}
			
				field.set(this, value);
			}
			catch (Exception e) {
			}
		}
		
		// Runs after all migrations, so the deprecated data is read before it is cleared; a
		// failure stops the clearing at that field.
		try {
			
			Field field = Player.class.getDeclaredField("levels");
			field.setAccessible(true);
			field.set(this, null);
			
			field = Player.class.getDeclaredField("suggestedLevels");
			field.setAccessible(true);
			field.set(this, null);
			
			field = Player.class.getDeclaredField("unlockedLevels");
			field.setAccessible(true);
			field.set(this, null);
			
			field = Player.class.getDeclaredField("purchasedLevels");
			field.setAccessible(true);
			field.set(this, null);
			
			field = Player.class.getDeclaredField("language");
			field.setAccessible(true);
			field.set(this, null);
		}
		catch (Exception e) {
		}
	}
}
