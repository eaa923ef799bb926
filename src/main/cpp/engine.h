// The duplicate engine behind Native.java: word lists, rules, games and their files.
#ifndef DUPLIKAT_ENGINE_H
#define DUPLIKAT_ENGINE_H

#include <string>
#include <vector>

// Letters are bytes: 'A'..'Z', 91..94 the special letters, '_' a blank without its letter and
// letter|0x20 a blank that stands for that letter.
const int NB_LETTERS = 30;
const int BLANK = '_';
const int POS_START = 112;
const int POS_RACK = 244;

inline bool isBlank(int c) { return c >= 'a' || c == BLANK; }
inline int letterOf(int c) { return c == BLANK ? BLANK : (c & ~0x20); }

struct Language {
    const char *szName;
    int aCount[NB_LETTERS];
    int aValue[NB_LETTERS];
    int nBlanks;
    const char *aLabels[4];
    const char *szVowels;
};
extern const Language aLanguages[7];
int getPremium(int board, int k);

// ---- word list (dictionary.cpp)
bool loadDictionary(int iLanguage);
int dictionarySize();
int trieRoot();
int trieChild(int node, int letter);
bool trieTerminal(int node);
bool isWord(const std::string &w);
std::string wordsPage(const std::string &szLetters, const std::string &szFilter);
int explore(const std::string &szLetters, unsigned char *aNext);

// ---- a word on the board (rules.cpp)
struct Placement {
    std::string sWord;  // letters, blanks as lower case; empty: no word
    int iStart = 0;     // first cell
    int bDown = 0;
    int nPoints = 0;
    int cell(size_t i) const { return iStart + (int) i * (bDown ? 15 : 1); }
};
extern unsigned char aBoard[225];   // fixed letters, 0 where empty
extern unsigned char aPlayer[225];  // the player's tiles of this move
extern int iBoard, iLanguage, nRackSize;
extern std::string szBadWord;
int letterValue(int c);
int validatePlayer(Placement &p);
int scorePlacement(const Placement &p);
bool fitsBoard(const Placement &p);
std::vector<Placement> generateMoves(const std::string &sRack);
std::string reference(const Placement &p, int iConvention);
bool parseReference(const std::string &szRef, int iConvention, Placement &p);
std::string wordAt(int k);

// ---- text (game.cpp)
extern std::string aLocalized[29];
extern int iUILanguage, bDark;
std::string label(int c);
bool parseLetters(const std::string &s, std::string &out, std::string *pBad = nullptr);
std::string lettersText(const std::string &s);
std::string format(const std::string &szTemplate, const std::vector<std::string> &args);
std::string pageStart();

// ---- the engine's calls (game.cpp), as Native.java numbers them
void startEngine();
int setInteger(int id, int v);
int getInteger(int id);
int setString(int id, const std::string &s);
std::string getString(int id);
int sendMessage(int msg, int data);
void sendData(const unsigned char *data, int n, int id);
std::vector<unsigned char> receiveData(int id);

// ---- assets, read through the Java AssetManager (native-lib.cpp)
bool readAsset(const char *szName, std::string &out);

#endif
