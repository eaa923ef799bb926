// The game: moves and their racks and tops, draws, the player's answers, game files and the
// pages the screens show. Calls are numbered as in Global.java.
#include "engine.h"

#include <algorithm>
#include <cstring>
#include <ctime>
#include <fstream>
#include <random>
#include <sstream>

std::string aLocalized[29];
int iUILanguage = 1, bDark = 0;

enum {
    S_YOU, S_PTS, S_MOVES, S_PERFORMANCE, S_LETTERS, S_RACK, S_TOP, S_GAME, S_PREPARED, S_TOPHINT,
    S_ERROR0, S_WARNING1 = 19, S_WARNING2, S_REVEALED, S_REVEALED2, S_REVEALED3, S_DICTIONARY,
    S_VALID, S_INVALIDLETTER, S_OUTOFLETTER, S_TOPS
};

struct GameMove {
    std::string sRack;  // as drawn, '_' a blank
    Placement top;
    int bAnswered = 0;
    Placement answer;   // no word: the player passed
    int nSeconds = 0;
};

// a game and its place; the board and rack are derived from it by setupMove
struct Game {
    std::vector<GameMove> aMoves;
    int nCurrentMove = 0, nCurrentGame = -1, bEndGame = 0, bHasChanged = 0, bJoker = 0;
    std::string szTitle, szFileName;
    Placement aPreparedWord;
};
static Game g;
static int iEntryMode = 0, bDemo = 1, iShow = 3, nHintLevel = 0;
static unsigned char aOptions[10] = {3, 0, 0, 0, 1, 0, 2, 0, 0, 0};
static unsigned char aRack[9];      // the current rack in its slots, 32 when empty
static unsigned char aRecents[225]; // 1 the last top's tiles, 2 the player's word beside it
static unsigned char aShown[225];   // the player's tiles left beside the top
static std::string szReliquat, szDownloads, szMessage, szError, aWord, szExplorer, szSelection, szFilter,
    szFileToRead, szPage;
static bool bSelection = false;
static std::vector<std::string> aHistory;
static std::mt19937 rng((unsigned) time(nullptr));

// ---- text
static std::string lower(std::string s) {
    for (size_t i = 0; i < s.size(); i++) {
        unsigned char c = s[i];
        if (c >= 'A' && c <= 'Z') s[i] = (char) (c + 32);
        else if (c == 0xC3 && i + 1 < s.size() && (unsigned char) s[i + 1] < 0xA0) s[++i] += 0x20;
    }
    return s;
}

std::string label(int c) {
    if (c == BLANK) return "?";
    int l = letterOf(c);
    std::string s = l > 'Z' ? aLanguages[iLanguage].aLabels[l - 91] : std::string(1, (char) l);
    return c >= 'a' ? lower(s) : s;
}

// two letters that would read as one special letter (Spanish L L as LL) are kept apart by a space
std::string lettersText(const std::string &s) {
    std::string t, prev;
    for (unsigned char c : s) {
        std::string l = c == '*' ? "*" : label(c);
        for (const char *special : aLanguages[iLanguage].aLabels)
            if (*special && prev.size() == 1 && l.size() == 1 && lower(prev + l) == lower(special)) t += ' ';
        t += l;
        prev = l;
    }
    return t;
}

// letters by their labels ('?' a blank, '*' kept for filters); false at a letter the set lacks
bool parseLetters(const std::string &s, std::string &out, std::string *pBad) {
    const Language &lang = aLanguages[iLanguage];
    out.clear();
    for (size_t i = 0; i < s.size();) {
        unsigned char c = s[i];
        if (c == ' ') {
            i++;
            continue;
        }
        if (c == '?' || c == '*') {
            out += c == '?' ? (char) BLANK : '*';
            i++;
            continue;
        }
        int code = 0;
        size_t len = 1;
        for (int j = 0; j < 4 && !code; j++) {
            std::string l = lang.aLabels[j];
            if (!l.empty() && s.compare(i, l.size(), l) == 0) code = 91 + j, len = l.size();
            else if (!l.empty() && s.compare(i, l.size(), lower(l)) == 0) code = (91 + j) | 0x20, len = l.size();
        }
        if (!code && ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))) code = c;
        if (!code || lang.aCount[letterOf(code) - 'A'] == 0) {
            if (pBad) {
                size_t n = 1;
                while (i + n < s.size() && ((unsigned char) s[i + n] & 0xC0) == 0x80) n++;
                *pBad = s.substr(i, code ? 1 : n);
            }
            return false;
        }
        out += (char) code;
        i += len;
    }
    return true;
}

std::string format(const std::string &szTemplate, const std::vector<std::string> &args) {
    std::string out;
    size_t n = 0;
    for (size_t i = 0; i < szTemplate.size(); i++) {
        if (szTemplate[i] == '%' && i + 1 < szTemplate.size()) {
            char f = szTemplate[++i];
            if (f == 's' || f == 'd') out += n < args.size() ? args[n++] : "";
            else out += f;
        } else out += szTemplate[i];
    }
    return out;
}

static std::string num(int n) { return std::to_string(n); }

std::string pageStart() {
    return std::string("<html><head><meta charset=\"utf-8\"><style>body{font-family:sans-serif;") +
           (bDark ? "color:#e0e0e0;background:#121212}a{color:#8cc8ff}" : "color:#202020;background:#fff}a{color:#0645ad}") +
           "td,th{padding:1px 4px;text-align:left}</style></head><body>";
}

static std::string link(const Placement &p) {
    std::string t = lettersText(p.sWord);
    return "<a href=\"w:" + t + "\">" + t + "</a>";
}

static std::string moveText(const Placement &p) {
    return lettersText(p.sWord) + " " + reference(p, iUILanguage);
}

static std::string errorText(int v, const Placement &p) {
    if (v > 0) return format(aLocalized[S_VALID], {lettersText(p.sWord), num(v)});
    return format(aLocalized[S_ERROR0 - v], {lettersText(szBadWord)});
}

// ---- the board and rack of the current move, from the moves played before it
static GameMove *current() {
    return g.nCurrentMove < (int) g.aMoves.size() ? &g.aMoves[g.nCurrentMove] : nullptr;
}

static std::string tilesPlaced(const Placement &p) {
    std::string used;
    for (size_t i = 0; i < p.sWord.size(); i++)
        if (!aBoard[p.cell(i)]) used += isBlank((unsigned char) p.sWord[i]) ? (char) BLANK : p.sWord[i];
    return used;
}

static std::string minus(std::string rack, const std::string &used) {
    for (char c : used) {
        size_t at = rack.find(c);
        if (at != std::string::npos) rack.erase(at, 1);
    }
    return rack;
}

static void placeOnBoard(const Placement &p, unsigned char mark) {
    for (size_t i = 0; i < p.sWord.size(); i++) {
        int k = p.cell(i);
        if (!aBoard[k]) aBoard[k] = p.sWord[i], aRecents[k] = mark;
    }
}

static void setRack(const std::string &sRack) {
    memset(aRack, 32, sizeof aRack);
    for (size_t i = 0; i < sRack.size() && (int) i < nRackSize; i++) aRack[i] = sRack[i];
    memset(aPlayer, 0, sizeof aPlayer);
}

static void setupMove() {
    memset(aBoard, 0, sizeof aBoard);
    memset(aRecents, 0, sizeof aRecents);
    memset(aShown, 0, sizeof aShown);
    szReliquat.clear();
    for (int i = 0; i < g.nCurrentMove && i < (int) g.aMoves.size(); i++) {
        const GameMove &m = g.aMoves[i];
        if (i == g.nCurrentMove - 1) szReliquat = minus(m.sRack, tilesPlaced(m.top));
        placeOnBoard(m.top, i == g.nCurrentMove - 1);
    }
    setRack(current() ? current()->sRack : "");
    nHintLevel = 0;
}

// the rack: its slots and the tiles the player put down, blanks as '_'
static std::string getCurrentRack() {
    std::string r;
    for (int i = 0; i < nRackSize; i++)
        if (aRack[i] != 32) r += (char) aRack[i];
    for (int k = 0; k < 225; k++)
        if (aPlayer[k]) r += isBlank(aPlayer[k]) ? (char) BLANK : (char) aPlayer[k];
    return r;
}

// the set, less the tiles on the board and (with bRack) those on the rack; a joker game's
// blanks never come from the bag
static void bagCounts(int *a, bool bRack) {
    const Language &lang = aLanguages[iLanguage];
    for (int i = 0; i < NB_LETTERS; i++) a[i] = lang.aCount[i];
    a[NB_LETTERS] = g.bJoker ? 0 : lang.nBlanks;
    std::string used;
    for (int k = 0; k < 225; k++)
        if (aBoard[k]) used += (char) aBoard[k];
    if (bRack) used += getCurrentRack();
    for (unsigned char c : used) {
        int i = isBlank(c) ? NB_LETTERS : c - 'A';
        if (a[i] > 0) a[i]--;
    }
}

static std::string bagLetters(bool bRack) {
    int a[NB_LETTERS + 1];
    bagCounts(a, bRack);
    std::string s;
    for (int i = 0; i <= NB_LETTERS; i++) s.append(a[i], i == NB_LETTERS ? (char) BLANK : (char) ('A' + i));
    return s;
}

// the draw rule: two vowels and two consonants up to move 15, one of each later; a blank is either
static bool meetsRule(const std::string &r, int req) {
    int v = 0, c = 0, b = 0;
    for (unsigned char x : r) {
        if (x == BLANK) b++;
        else if (strchr(aLanguages[iLanguage].szVowels, x)) v++;
        else c++;
    }
    return (int) r.size() >= 2 * req && std::max(0, req - v) + std::max(0, req - c) <= b;
}

// a random rack for the current move: the reliquat and new tiles from the bag
static std::string drawRack() {
    int req = g.nCurrentMove + 1 <= 15 ? 2 : 1;
    std::string bag = minus(bagLetters(false), szReliquat), rack = szReliquat;
    if (bag.empty() && rack.empty()) {
        g.bEndGame = 2;
        return "";
    }
    // the letters left must still be able to make a rack that meets the rule
    std::string all = bag + rack;
    if (g.bJoker && all.find((char) BLANK) == std::string::npos) all += (char) BLANK;
    if (!meetsRule(all, req)) {
        g.bEndGame = 4;
        return rack;
    }
    for (int tries = 0; tries < 10000; tries++) {
        std::string b = bag, r = rack;
        if (g.bJoker && r.find((char) BLANK) == std::string::npos) r += (char) BLANK;
        std::shuffle(b.begin(), b.end(), rng);
        while ((int) r.size() < nRackSize && !b.empty()) r += b.back(), b.pop_back();
        if (meetsRule(r, req)) return r;
        // the reliquat with the draw fails: all of it goes back, a whole rack is drawn again
        bag = minus(bag + rack, g.bJoker ? "_" : "");
        rack.clear();
    }
    g.bEndGame = 4;
    return szReliquat;
}

static void findTop() {
    GameMove *m = current();
    if (!m) return;
    m->top = Placement();
    if ((iEntryMode & 2) || m->sRack.empty() || g.bEndGame) return;
    std::vector<Placement> moves = generateMoves(m->sRack);
    if (moves.empty()) g.bEndGame = 3;
    else m->top = moves[0];
}

// a random game's current move: its rack drawn (or left to type with entry bit 1), its top found
static void drawCurrent() {
    GameMove *m = current();
    if (!m) {
        g.aMoves.resize(g.nCurrentMove + 1);
        m = current();
    }
    if (iEntryMode & 1) {
        m->sRack = szReliquat;
        if (bagLetters(false).empty()) g.bEndGame = 2;
    } else m->sRack = drawRack();
    setRack(m->sRack);
    findTop();
}

static void newGame() {
    g = Game();
    g.bJoker = (aOptions[6] & 0x10) ? 1 : 0;
    nRackSize = iBoard == 3 ? 8 : 7;
    aHistory.clear();
    bSelection = false;
    setupMove();
    drawCurrent();
}

static int totals(int &you) {
    int top = 0;
    you = 0;
    for (int i = 0; i < g.nCurrentMove && i < (int) g.aMoves.size(); i++) {
        top += g.aMoves[i].top.nPoints;
        if (g.aMoves[i].bAnswered) you += g.aMoves[i].answer.nPoints;
    }
    return top;
}

static int totalMoves() {
    if (g.nCurrentGame >= 0) return (int) g.aMoves.size();
    return g.nCurrentMove + (g.bEndGame ? 0 : 1);
}

// ---- the move: the player's answer, then the top on the board and the next rack
static int playMove() {
    GameMove *m = current();
    if (g.bEndGame || !m) return 0;
    Placement answer;
    if (validatePlayer(answer) <= 0) answer = g.aPreparedWord;
    if (iEntryMode & 2) {
        if (answer.sWord.empty()) {
            szMessage = errorText(validatePlayer(answer), answer);
            return 1;
        }
        m->top = answer;
    }
    if (m->top.sWord.empty()) return 0;
    m->answer = answer;
    m->bAnswered = 1;
    const Placement &top = m->top;
    if (answer.sWord.empty())
        szMessage = format(aLocalized[S_REVEALED3], {lettersText(top.sWord), reference(top, iUILanguage), num(top.nPoints)});
    else if (answer.nPoints >= top.nPoints)
        szMessage = format(aLocalized[S_REVEALED], {lettersText(top.sWord), reference(top, iUILanguage), num(top.nPoints)});
    else
        szMessage = format(aLocalized[S_REVEALED2], {lettersText(top.sWord), reference(top, iUILanguage), num(top.nPoints),
                                                     num(answer.nPoints)});
    aHistory.push_back(moveText(top) + " " + num(top.nPoints));
    unsigned char aPut[225];
    memcpy(aPut, aPlayer, sizeof aPut);
    g.nCurrentMove++;
    g.bHasChanged = 1;
    g.aPreparedWord = Placement();
    bSelection = false;
    if (g.nCurrentGame >= 0) {
        if (g.nCurrentMove >= (int) g.aMoves.size()) g.bEndGame = 1;
        setupMove();
    } else {
        g.aMoves.resize(g.nCurrentMove);
        setupMove();
        drawCurrent();
    }
    for (int k = 0; k < 225; k++)
        if (aPut[k] && !aBoard[k]) aShown[k] = aPut[k], aRecents[k] = 2;
    return 1;
}

// 203: data 0 takes the last move back; n > 0 goes to move n of a recorded game
static void goBack(int data) {
    if (data == 0) {
        if (g.nCurrentMove == 0) return;
        g.nCurrentMove--;
        if (g.nCurrentGame < 0) g.aMoves.resize(g.nCurrentMove + 1);
        GameMove &m = g.aMoves[g.nCurrentMove];
        m.bAnswered = 0;
        m.answer = Placement();
        if (iEntryMode & 2) m.top = Placement();
    } else {
        if (g.nCurrentGame < 0 || g.aMoves.empty()) return;
        int target = std::min(data, (int) g.aMoves.size()) - 1;
        for (int i = 0; i < (int) g.aMoves.size(); i++) {
            if (i >= target) g.aMoves[i].bAnswered = 0, g.aMoves[i].answer = Placement();
            else if (i >= g.nCurrentMove) g.aMoves[i].bAnswered = 1;
        }
        g.nCurrentMove = target;
    }
    g.bEndGame = 0;
    g.bHasChanged = 1;
    g.aPreparedWord = Placement();
    if (!aHistory.empty()) aHistory.pop_back();
    setupMove();
}

// the player's tiles back on the rack
static void recall() {
    for (int k = 0; k < 225; k++) {
        if (!aPlayer[k]) continue;
        for (int i = 0; i < nRackSize; i++) {
            if (aRack[i] != 32) continue;
            aRack[i] = isBlank(aPlayer[k]) ? BLANK : aPlayer[k];
            break;
        }
        aPlayer[k] = 0;
    }
}

// the tiles of p that the rack must give, put down as the player's; false when it can't
static bool putDown(const Placement &p) {
    recall();
    std::string rack = getCurrentRack(), used = tilesPlaced(p);
    if (minus(rack, used).size() + used.size() != rack.size()) return false;
    for (size_t i = 0; i < p.sWord.size(); i++) {
        int k = p.cell(i);
        if (aBoard[k]) continue;
        unsigned char c = p.sWord[i], t = isBlank(c) ? BLANK : c;
        for (int j = 0; j < nRackSize; j++)
            if (aRack[j] == t) {
                aRack[j] = 32;
                break;
            }
        aPlayer[k] = c;
    }
    return true;
}

// a typed rack (157) or draw (163): letters of the set still in the bag or on the rack
static int typedRack(const std::string &s) {
    std::string r, bad;
    if (!parseLetters(s, r, &bad) || r.find('*') != std::string::npos) {
        szError = format(aLocalized[S_INVALIDLETTER], {bad.empty() ? "*" : bad});
        return 0;
    }
    int a[NB_LETTERS + 1];
    bagCounts(a, false);
    if (g.bJoker) a[NB_LETTERS] = 1;
    for (size_t i = 0; i < r.size(); i++) {
        unsigned char c = r[i];
        int j = isBlank(c) ? NB_LETTERS : c - 'A';
        if (--a[j] < 0 || (int) i >= nRackSize) {
            szError = format(aLocalized[S_OUTOFLETTER], {label(c)});
            return 0;
        }
        r[i] = (char) (isBlank(c) ? BLANK : c);
    }
    GameMove *m = current();
    if (!m) return 0;
    m->sRack = r;
    g.bEndGame = 0;
    g.bHasChanged = 1;
    setRack(r);
    findTop();
    bSelection = false;
    return 1;
}

// ---- game files: a header line, then the exchange lines #;RACK;TOP;REF;PTS;YOU;REF;PTS;TIME
static std::string gameText() {
    bool bComplete = g.nCurrentGame >= 0 || g.bEndGame > 0;
    int n = g.nCurrentGame >= 0 ? (int) g.aMoves.size() : g.nCurrentMove, top = 0;
    std::string lines;
    for (int i = 0; i < n; i++) {
        const GameMove &m = g.aMoves[i];
        top += m.top.nPoints;
        lines += num(i + 1) + ";" + lettersText(m.sRack) + ";" + lettersText(m.top.sWord) + ";" +
                 reference(m.top, iUILanguage) + ";" + num(m.top.nPoints);
        if (m.bAnswered) {
            bool bWord = !m.answer.sWord.empty();
            lines += ";" + (bWord ? lettersText(m.answer.sWord) : "-") + ";" + (bWord ? reference(m.answer, iUILanguage) : "-") +
                     ";" + num(m.answer.nPoints) + ";" + num(m.nSeconds);
        }
        lines += "\n";
    }
    if (!bComplete && current()) lines += num(n + 1) + ";" + lettersText(current()->sRack) + "\n";
    return num(iLanguage) + num(iBoard) + num(g.bJoker) + num(bComplete) + g.szTitle + ";" + num(top) + ";" + num(n) +
           ";\n#;RACK;TOP;REF;PTS;YOU;REF;PTS;TIME\n" + lines;
}

static std::vector<std::string> split(const std::string &s, char sep) {
    std::vector<std::string> out;
    std::stringstream ss(s);
    std::string item;
    while (std::getline(ss, item, sep)) out.push_back(item);
    return out;
}

// a word and its reference; the reference may be in either UI convention
static bool parseMove(const std::string &szWord, const std::string &szRef, Placement &p) {
    if (!parseLetters(szWord, p.sWord) || p.sWord.find('*') != std::string::npos) return false;
    for (int conv : {iUILanguage, 1 - std::min(iUILanguage, 1)})
        if (parseReference(szRef, conv, p) && fitsBoard(p)) return true;
    return false;
}

static bool readFile(const std::string &path, std::string &out) {
    std::ifstream f(path, std::ios::binary);
    if (!f) return false;
    std::stringstream ss;
    ss << f.rdbuf();
    out = ss.str();
    return true;
}

static bool writeFile(const std::string &path, const std::string &text) {
    std::ofstream f(path, std::ios::binary);
    f << text;
    return (bool) f;
}

// a game text: a complete one (or an import) becomes a recorded game at its first unanswered
// move, an unfinished one a random game at its last rack; -1 when nothing can be read
static int loadGame(const std::string &text, bool bImport) {
    std::vector<std::string> lines = split(text, '\n');
    for (auto &l : lines)
        if (!l.empty() && l.back() == '\r') l.pop_back();
    size_t at = 0;
    while (at < lines.size() && lines[at].compare(0, 7, "#;RACK;") != 0) at++;
    if (at == lines.size()) return -1;
    const std::string &h = lines[0];
    bool bHeader = at > 0 && h.size() > 4 && isdigit((unsigned char) h[0]) && isdigit((unsigned char) h[1]) &&
                   isdigit((unsigned char) h[2]) && isdigit((unsigned char) h[3]);
    if (bHeader && (h[0] - '0' > 6 || h[1] - '0' > 4)) return -1;
    Game saved = g;
    int iOldLanguage = iLanguage, iOldBoard = iBoard;
    g = Game();
    if (bHeader) {
        iLanguage = h[0] - '0';
        iBoard = h[1] - '0';
        g.bJoker = h[2] == '1';
        g.szTitle = h.substr(4, h.find(';') == std::string::npos ? std::string::npos : h.find(';') - 4);
    }
    bool bComplete = bImport || !bHeader || h[3] == '1', bRack = false;
    nRackSize = iBoard == 3 ? 8 : 7;
    if (!loadDictionary(iLanguage)) iLanguage = iOldLanguage;
    memset(aBoard, 0, sizeof aBoard);
    for (size_t i = at + 1; i < lines.size(); i++) {
        std::vector<std::string> f = split(lines[i], ';');
        if (f.size() < 2) continue;
        GameMove m;
        if (!parseLetters(f[1], m.sRack)) break;
        if (f.size() < 5) {
            bRack = true;
            g.aMoves.push_back(m);
            break;
        }
        if (!parseMove(f[2], f[3], m.top)) break;
        m.top.nPoints = scorePlacement(m.top);
        if (f.size() >= 8) {
            m.bAnswered = 1;
            if (f[5] != "-") parseMove(f[5], f[6], m.answer);
            m.answer.nPoints = atoi(f[7].c_str());
            if (f.size() > 8) m.nSeconds = atoi(f[8].c_str());
        }
        placeOnBoard(m.top, 0);
        g.aMoves.push_back(m);
    }
    if (g.aMoves.empty()) {
        g = saved;
        iLanguage = iOldLanguage;
        iBoard = iOldBoard;
        nRackSize = iBoard == 3 ? 8 : 7;
        loadDictionary(iLanguage);
        setupMove();
        return -1;
    }
    iEntryMode = 0;
    aHistory.clear();
    bSelection = false;
    if (bComplete) {
        if (bRack) g.aMoves.pop_back();
        g.nCurrentGame = 0;
        while (g.nCurrentMove < (int) g.aMoves.size() && g.aMoves[g.nCurrentMove].bAnswered) g.nCurrentMove++;
        g.bEndGame = g.nCurrentMove >= (int) g.aMoves.size();
        setupMove();
    } else {
        g.nCurrentMove = (int) g.aMoves.size() - (bRack ? 1 : 0);
        setupMove();
        if (!bRack || current()->sRack.empty()) drawCurrent();
        else findTop();
    }
    return (int) g.aMoves.size();
}

static std::string iniPath() { return szDownloads + "/app.ini"; }

static std::string shortName() {
    size_t at = g.szFileName.find_last_of('/');
    return at == std::string::npos ? g.szFileName : g.szFileName.substr(at + 1);
}

static int saveGame() {
    if (g.nCurrentGame < 0 && g.nCurrentMove == 0) return 0;
    for (int i = 1; g.szFileName.empty() && i < 1000; i++) {
        char szName[16];
        snprintf(szName, sizeof szName, "/%d%03d.txt", iLanguage, i);
        std::ifstream f(szDownloads + szName);
        if (!f) g.szFileName = szDownloads + szName;
    }
    if (g.szTitle.empty()) g.szTitle = shortName().substr(0, shortName().find('.'));
    if (!writeFile(g.szFileName, gameText())) return 0;
    g.bHasChanged = 0;
    return 1;
}

static std::string preparedText() {
    return g.aPreparedWord.sWord.empty() ? "" : moveText(g.aPreparedWord);
}

static void setPrepared(const std::string &s) {
    g.aPreparedWord = Placement();
    size_t at = s.find(' ');
    Placement p;
    unsigned char aSaved[225];
    memcpy(aSaved, aPlayer, sizeof aSaved);
    unsigned char aSavedRack[9];
    memcpy(aSavedRack, aRack, sizeof aSavedRack);
    if (at != std::string::npos && current() && !g.bEndGame && parseMove(s.substr(0, at), s.substr(at + 1), p) && putDown(p) &&
        validatePlayer(p) > 0)
        g.aPreparedWord = p;
    memcpy(aPlayer, aSaved, sizeof aSaved);
    memcpy(aRack, aSavedRack, sizeof aSavedRack);
}

static void saveState() {
    if (szDownloads.empty()) return;
    writeFile(iniPath(), g.szFileName + "\n" + preparedText() + "\n" + num(g.bHasChanged) + "\n" + gameText());
}

static void restoreState() {
    std::string text;
    if (!readFile(iniPath(), text)) return;
    std::vector<std::string> head = split(text, '\n');
    if (head.size() < 4) return;
    size_t at = 0;
    for (int i = 0; i < 3; i++) at = text.find('\n', at) + 1;
    if (loadGame(text.substr(at), false) < 0) return;
    g.szFileName = head[0];
    g.bHasChanged = atoi(head[2].c_str());
    setPrepared(head[1]);
}

// ---- pages
static std::string scoreSheet() {
    std::string html = pageStart() + "<table><tr><th>#</th><th>" + aLocalized[S_RACK] + "</th><th>" + aLocalized[S_TOP] +
                       "</th><th></th><th>" + aLocalized[S_PTS] + "</th><th>" + aLocalized[S_YOU] + "</th><th>" +
                       aLocalized[S_PTS] + "</th><th>&Sigma;" + aLocalized[S_TOP] + "</th><th>&Sigma;" +
                       aLocalized[S_YOU] + "</th></tr>";
    int top = 0, you = 0;
    for (int i = 0; i < g.nCurrentMove; i++) {
        const GameMove &m = g.aMoves[i];
        top += m.top.nPoints;
        you += m.answer.nPoints;
        html += "<tr><td>" + num(i + 1) + "</td><td>" + lettersText(m.sRack) + "</td><td>" + link(m.top) + "</td><td>" +
                reference(m.top, iUILanguage) + "</td><td>" + num(m.top.nPoints) + "</td><td>" +
                (m.answer.sWord.empty() ? "-" : link(m.answer)) + "</td><td>" + num(m.answer.nPoints) + "</td><td>" +
                num(top) + "</td><td>" + num(you) + "</td></tr>";
    }
    return html + "</table><p>" + aLocalized[S_PERFORMANCE] + " " + num(top ? you * 100 / top : 0) + "%</p></body></html>";
}

static std::string description() {
    int you, top = totals(you);
    std::string title = g.szTitle.empty() ? aLanguages[iLanguage].szName : g.szTitle;
    return title + "\n" + aLocalized[S_GAME] + " " + num(g.nCurrentMove) + "/" + num(totalMoves()) + " " +
           aLocalized[S_MOVES] + "\n" + aLocalized[S_YOU] + " " + num(you) + " " + aLocalized[S_PTS] + " - " +
           aLocalized[S_TOP] + " " + num(top) + " " + aLocalized[S_PTS] + " - " + aLocalized[S_PERFORMANCE] + " " +
           num(top ? you * 100 / top : 0) + "%";
}

static std::string gameAsList() {
    std::string html = pageStart() + "<p>" + description() + "</p><ol>";
    for (int i = 0; i < g.nCurrentMove; i++) {
        const GameMove &m = g.aMoves[i];
        html += "<li>" + lettersText(m.sRack) + ": " + moveText(m.top) + " " + num(m.top.nPoints) + " - " +
                aLocalized[S_YOU] + ": " + (m.answer.sWord.empty() ? "-" : moveText(m.answer)) + " " +
                num(m.answer.nPoints) + "</li>";
    }
    return html + "</ol></body></html>";
}

static std::string bestMoves() {
    std::vector<Placement> moves = generateMoves(getCurrentRack());
    std::string html = pageStart() + "<p>" + format(aLocalized[S_TOPS], {lettersText(getCurrentRack())}) + "</p><p>";
    for (size_t i = 0; i < moves.size() && i < 20; i++)
        html += "<a href=\"m:" + num((int) i) + "\">" + moveText(moves[i]) + "</a> " + num(moves[i].nPoints) + "<br>";
    return html + "</p></body></html>";
}

static std::string withoutElement(std::string s, const std::string &tag) {
    for (;;) {
        std::string low = lower(s);
        size_t at = low.find("<" + tag);
        if (at == std::string::npos) return s;
        size_t end = low.find("</" + tag, at);
        end = end == std::string::npos ? low.find('>', at) : low.find('>', end);
        s.erase(at, end == std::string::npos ? std::string::npos : end + 1 - at);
    }
}

static std::string hintText() {
    GameMove *m = current();
    if (!(iShow & 5) || !m || m->top.sWord.empty()) return "";
    return format(aLocalized[S_TOPHINT], {num(m->top.nPoints)});
}

static int unicodeOf(const std::string &s) {
    unsigned char c = s.empty() ? 0 : s[0];
    return c < 0x80 || s.size() < 2 ? c : ((c & 0x1f) << 6) | (s[1] & 0x3f);
}

static std::string urlDecode(const std::string &s) {
    std::string out;
    for (size_t i = 0; i < s.size(); i++) {
        if (s[i] == '%' && i + 2 < s.size()) out += (char) strtol(s.substr(i + 1, 2).c_str(), nullptr, 16), i += 2;
        else out += s[i];
    }
    return out;
}

// ---- the word for a definition (161)
static int findWord(const std::string &w) {
    aWord = w;
    return 1;
}

static int setWordFromBoard(int k) {
    std::string w = wordAt(k);
    if (w.size() < 2) return 0;
    return findWord(lettersText(w));
}

// 147 says whether the word is in the list, with its face value when it is
static int setWordToCheck(const std::string &s) {
    std::string w;
    parseLetters(s, w);
    findWord(lettersText(w));
    if (!w.empty() && isWord(w)) {
        int v = 0;
        for (unsigned char c : w) v += letterValue(c);
        szMessage = format(aLocalized[S_VALID], {aWord, num(v)});
    } else szMessage = format(aLocalized[S_ERROR0 + 6], {aWord});
    return 1;
}

// ---- the calls
void startEngine() {
    iLanguage = aOptions[2] = 0;
    iBoard = aOptions[3] = 0;
    iEntryMode = 0;
    loadDictionary(iLanguage);
    newGame();
}

int setInteger(int id, int v) {
    switch (id) {
        case 106:
            iBoard = aOptions[3] = (unsigned char) std::min(std::max(v, 0), 4);
            newGame();
            return 0;
        case 115:
            iLanguage = aOptions[2] = (unsigned char) std::min(std::max(v, 0), 6);
            loadDictionary(iLanguage);
            newGame();
            return 0;
        case 109:
            if (v != -65536 && current()) current()->nSeconds = v & 0xffff;
            return g.bEndGame;
        case 135: {
            if (bDemo || g.nCurrentGame >= 0 || g.nCurrentMove > 0) return iEntryMode;
            int old = iEntryMode;
            iEntryMode = (iEntryMode + 1) & 3;
            GameMove *m = current();
            if (!m) return iEntryMode;
            g.bEndGame = 0;
            if ((iEntryMode & 1) && !(old & 1)) m->sRack.clear();
            if (!(iEntryMode & 1) && m->sRack.empty()) m->sRack = drawRack();
            setRack(m->sRack);
            findTop();
            return iEntryMode;
        }
        case 136: g.bEndGame = v; return 0;
        case 150: nHintLevel = v; return 0;
        case 164: iShow = v ? (iShow | 4) : (iShow & ~4); return 0;
        case 165: iShow = v ? (iShow | 1) : (iShow & ~1); return 0;
        case 166: iShow = v ? (iShow | 2) : (iShow & ~2); return 0;
        case 171: iShow = aOptions[0] = (unsigned char) v; return 0;
        case 169: return setWordFromBoard(v);
        case 176: bDemo = v; return 0;
        case 177: bDark = v; return 0;
        case 178: iUILanguage = v; return 0;
    }
    return 0;
}

int getInteger(int id) {
    GameMove *m = current();
    Placement p;
    switch (id) {
        case 108:
            if (iEntryMode & 2) return g.bEndGame ? 0 : std::max(validatePlayer(p), 0);
            return m && !g.bEndGame ? m->top.nPoints : 0;
        case 112: {
            int v = g.bEndGame ? -8 : validatePlayer(p);
            szError = errorText(v, p);
            return v;
        }
        case 124: {
            int n = aLanguages[iLanguage].nBlanks;
            for (int c : aLanguages[iLanguage].aCount) n += c;
            return n;
        }
        case 127: {
            int n = 0;
            for (int i = 0; i < nRackSize; i++) n += aRack[i] != 32;
            return n;
        }
        case 128: {
            int n = 0;
            for (unsigned char c : aPlayer) n += c != 0;
            return n;
        }
        case 129: {
            if (!m || m->top.sWord.empty()) return 0;
            for (size_t i = 0; i < m->top.sWord.size(); i++)
                if (!aBoard[m->top.cell(i)])
                    return unicodeOf(label(letterOf((unsigned char) m->top.sWord[i])));
            return 0;
        }
        case 130: return g.nCurrentMove;
        case 131: return totalMoves();
        case 132: return g.nCurrentGame;
        case 133: return g.bEndGame;
        case 134: return iEntryMode;
        case 149: return nHintLevel;
        case 174: return g.bHasChanged;
    }
    return 0;
}

int setString(int id, const std::string &s) {
    if (id >= 300 && id <= 328) {
        aLocalized[id - 300] = s;
        return 0;
    }
    switch (id) {
        case 107: {
            szExplorer = s;
            unsigned char aNext[NB_LETTERS];
            return explore(szExplorer, aNext);
        }
        case 143: szSelection = s; bSelection = true; return 0;
        case 144: szFilter = s; return 0;
        case 154: {
            if (s.empty()) {
                g.szFileName.clear();
                return 0;
            }
            if (s == g.szFileName) return 1;
            std::string text;
            if (!readFile(s, text) || loadGame(text, false) < 0) return -1;
            g.szFileName = s;
            return 1;
        }
        case 155: szDownloads = s; restoreState(); return 0;
        case 157:
        case 163: return typedRack(s);
        case 158: g.szTitle = s; g.bHasChanged = 1; return 0;
        case 160:
            if (s.compare(0, 2, "w:") == 0) return findWord(urlDecode(s.substr(2)));
            if (s.compare(0, 2, "m:") == 0) {
                recall();
                std::vector<Placement> moves = generateMoves(getCurrentRack());
                size_t n = (size_t) atoi(s.c_str() + 2);
                if (n < moves.size() && putDown(moves[n])) return 4;
            }
            return 0;
        case 168: setPrepared(s); return 0;
        case 173: return setWordToCheck(s);
        case 179: szFileToRead = s; return 0;
        case 181: {
            int n = loadGame(s, true);
            if (n < 0) return 0;
            g.szFileName.clear();
            g.bHasChanged = 1;
            return 1;
        }
        case 183: szPage = s; return 0;
    }
    return 0;
}

std::string getString(int id) {
    GameMove *m = current();
    switch (id) {
        case 107: return szExplorer;
        case 110: return description();
        case 111: return format(aLocalized[S_LETTERS], {num((int) bagLetters(true).size())});
        case 113: return hintText();
        case 114: return g.aPreparedWord.sWord.empty() ? "" : preparedText() + " " + num(g.aPreparedWord.nPoints);
        case 116: case 117: case 118: case 119: return aLanguages[iLanguage].aLabels[id - 116];
        case 121: return szError;
        case 123: return scoreSheet();
        case 140: {
            std::string letters, filter;
            parseLetters(bSelection ? szSelection : lettersText(getCurrentRack()), letters);
            parseLetters(szFilter, filter);
            return wordsPage(letters, filter);
        }
        case 141: return lettersText(getCurrentRack());
        case 142: return szFilter;
        case 145: return lettersText(szExplorer);
        case 146: return bestMoves();
        case 147: return szMessage;
        case 148: {
            std::string s = hintText();
            if (s.empty() || !m) return s;
            return s + " (" + num((int) tilesPlaced(m->top).size()) + "/" + num(nRackSize) + ")";
        }
        case 151: return g.szTitle;
        case 153: return g.szFileName;
        case 156: return format(aLocalized[S_DICTIONARY], {aLanguages[iLanguage].szName, num(dictionarySize())});
        case 159: return gameAsList();
        case 161: return aWord;
        case 162: return lettersText(szReliquat);
        case 167: return preparedText();
        case 175: return shortName();
        case 180: {
            std::string text;
            readFile(szFileToRead, text);
            return text;
        }
        case 182: {
            std::string s;
            for (size_t i = aHistory.size() > 3 ? aHistory.size() - 3 : 0; i < aHistory.size(); i++)
                s += (s.empty() ? "" : ", ") + aHistory[i];
            return s;
        }
        case 183: return withoutElement(withoutElement(szPage, "script"), "iframe");
        case 210: {
            std::string s = bagLetters(false);
            std::sort(s.begin(), s.end());
            return lettersText(s);
        }
    }
    return "";
}

int sendMessage(int msg, int data) {
    Placement p;
    GameMove *m = current();
    switch (msg) {
        case 120:
            for (int k = 0; k < 225; k++)
                if (aRecents[k] == 2) aRecents[k] = 0, aShown[k] = 0;
            return 0;
        case 200: std::shuffle(aRack, aRack + nRackSize, rng); return 0;
        case 201: {
            if (g.bEndGame) return 0;
            int v = validatePlayer(p);
            if (v > 0) {
                if ((iShow & 4) && m && v < m->top.nPoints) {
                    szMessage = format(aLocalized[S_WARNING1], {errorText(v, p) + ", " + hintText()});
                    return 1;
                }
                return 0;
            }
            if (!g.aPreparedWord.sWord.empty()) return 0;
            szMessage = v == 0 ? aLocalized[S_WARNING2] : format(aLocalized[S_WARNING1], {errorText(v, p)});
            return 1;
        }
        case 202: recall(); return 0;
        case 203: goBack(data); return 0;
        case 204: {
            int v = g.bEndGame ? -8 : validatePlayer(p);
            if (v > 0) {
                g.aPreparedWord = p;
                szMessage = format(aLocalized[S_PREPARED], {lettersText(p.sWord), reference(p, iUILanguage), num(v)});
            } else szMessage = errorText(v, p);
            return v;
        }
        case 205: return playMove();
        case 206: newGame(); return 0;
        case 207: saveState(); return 0;
        case 208:
            if (nHintLevel < 2) nHintLevel = 2;
            else if (nHintLevel < 4) nHintLevel++;
            return nHintLevel;
        case 209: return saveGame();
    }
    return 0;
}

void sendData(const unsigned char *data, int n, int id) {
    if (id == 101 && n >= 255) {
        for (int k = 0; k < 225; k++) aPlayer[k] = (data[k] & 0x80) || data[k] == 32 || aBoard[k] ? 0 : data[k];
        for (int i = 0; i < nRackSize; i++) aRack[i] = data[POS_RACK + i] < 33 || (data[POS_RACK + i] & 0x80) ? 32 : data[POS_RACK + i];
        memset(aShown, 0, sizeof aShown);
    } else if (id == 117) {
        for (int k = 0; k < 225 && k < n; k++)
            if (!data[k]) aRecents[k] = 0, aShown[k] = 0;
    } else if (id == 122 && n >= 7) {
        memcpy(aOptions, data, std::min(n, 10));
        iShow = aOptions[0];
        bool bNew = false;
        if (aOptions[2] != iLanguage && aOptions[2] < 7) {
            iLanguage = aOptions[2];
            loadDictionary(iLanguage);
            bNew = true;
        }
        if (aOptions[3] != iBoard && aOptions[3] < 5) {
            iBoard = aOptions[3];
            bNew = true;
        }
        if (bNew) newGame();
    }
}

std::vector<unsigned char> receiveData(int id) {
    std::vector<unsigned char> out;
    const Language &lang = aLanguages[iLanguage];
    switch (id) {
        case 101:
            out.assign(255, 0);
            for (int k = 0; k < 225; k++)
                out[k] = aBoard[k] ? (aBoard[k] | 0x80) : aPlayer[k] ? aPlayer[k] : aShown[k] ? aShown[k] : 32;
            for (int i = 0; i < nRackSize; i++) out[POS_RACK + i] = aRack[i];
            break;
        case 102:
            for (int k = 0; k < 225; k++) out.push_back((unsigned char) getPremium(iBoard, k));
            break;
        case 104:
            for (int v : lang.aValue) out.push_back((unsigned char) v);
            break;
        case 105:
        case 107: {
            out.assign(NB_LETTERS, 0);
            if (id == 107) explore(szExplorer, out.data());
            else
                for (int i = 0; i < NB_LETTERS; i++) out[i] = lang.aCount[i] > 0;
            break;
        }
        case 117:
            out.assign(255, 0);
            memcpy(out.data(), aRecents, 225);
            break;
        case 118: {
            out.assign(255, 0);
            GameMove *m = current();
            if (!m || m->top.sWord.empty()) break;
            int mark = 8 | 4;
            for (size_t i = 0; i < m->top.sWord.size(); i++) {
                int k = m->top.cell(i);
                if (!aBoard[k]) out[k] = (unsigned char) mark, mark = 4;
            }
            break;
        }
        case 119:
        case 126: {
            out.assign(120, 0);
            int nOnBoard[NB_LETTERS + 1] = {0}, n = 0;
            for (unsigned char c : aBoard)
                if (c) nOnBoard[isBlank(c) ? NB_LETTERS : c - 'A']++;
            for (int i = 0; i <= NB_LETTERS; i++) {
                int count = i == NB_LETTERS ? lang.nBlanks : lang.aCount[i];
                for (int j = 0; j < count && n < 120; j++, n++)
                    out[n] = id == 119 && j < nOnBoard[i] ? 32 : (unsigned char) (i == NB_LETTERS ? BLANK : 'A' + i);
            }
            break;
        }
        case 122:
            out.assign(aOptions, aOptions + 10);
            out[2] = (unsigned char) iLanguage;
            out[3] = (unsigned char) iBoard;
            out[6] = (unsigned char) ((out[6] & ~0x10) | (g.bJoker ? 0x10 : 0));
            break;
    }
    return out;
}
