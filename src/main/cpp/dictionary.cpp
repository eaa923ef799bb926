// The word list of the current language as a first-child/next-sibling trie, built from the
// sorted asset dictN.txt; the words page (140) and the word explorer (107) walk it.
#include "engine.h"

#include <algorithm>
#include <cstdint>

static std::vector<uint32_t> aChild, aNext;
static std::vector<uint8_t> aLetter;  // the letter, 0x80 when a word ends there
static int nWords = 0, iLoaded = -1;

bool loadDictionary(int iLang) {
    if (iLang == iLoaded) return true;
    std::string data;
    char szName[16];
    snprintf(szName, sizeof szName, "dict%d.txt", iLang);
    aChild.assign(1, 0);
    aNext.assign(1, 0);
    aLetter.assign(1, 0);
    nWords = 0;
    iLoaded = -1;
    if (!readAsset(szName, data)) return false;
    uint32_t aPath[17] = {0};
    size_t nPrev = 0, pos = 0;
    const char *prev = "";
    while (pos < data.size()) {
        size_t end = data.find('\n', pos);
        if (end == std::string::npos) end = data.size();
        const char *w = data.c_str() + pos;
        size_t len = std::min<size_t>(end - pos, 15);
        size_t k = 0;
        while (k < len && k < nPrev && w[k] == prev[k]) k++;
        for (size_t i = k; i < len; i++) {
            uint32_t n = aLetter.size();
            aLetter.push_back((uint8_t) w[i]);
            aChild.push_back(0);
            aNext.push_back(0);
            if (i == k && nPrev > k) aNext[aPath[k + 1]] = n;
            else aChild[aPath[i]] = n;
            aPath[i + 1] = n;
        }
        if (len > 1 && !(aLetter[aPath[len]] & 0x80)) {
            aLetter[aPath[len]] |= 0x80;
            nWords++;
        }
        prev = w;
        nPrev = len;
        pos = end + 1;
    }
    iLoaded = iLang;
    return true;
}

int dictionarySize() { return nWords; }
int trieRoot() { return 0; }
bool trieTerminal(int node) { return (aLetter[node] & 0x80) != 0; }

int trieChild(int node, int letter) {
    for (uint32_t n = aChild[node]; n; n = aNext[n]) {
        int c = aLetter[n] & 0x7f;
        if (c == letter) return n;
        if (c > letter) break;
    }
    return 0;
}

static int walk(const std::string &w) {
    int node = trieRoot();
    for (size_t i = 0; i < w.size() && node >= 0; i++) {
        node = trieChild(node, letterOf((unsigned char) w[i]));
        if (!node) return -1;
    }
    return node;
}

bool isWord(const std::string &w) {
    int node = walk(w);
    return node > 0 && trieTerminal(node);
}

// bit 1: a longer word starts with the letters, bit 2: they are a word; aNext[i] is 1 where
// 'A'+i still leads to a word
int explore(const std::string &szLetters, unsigned char *aNextLetters) {
    std::fill(aNextLetters, aNextLetters + NB_LETTERS, 0);
    int node = walk(szLetters);
    if (node < 0) return 0;
    for (uint32_t n = aChild[node]; n; n = aNext[n]) aNextLetters[(aLetter[n] & 0x7f) - 'A'] = 1;
    return (aChild[node] ? 1 : 0) | (node > 0 && trieTerminal(node) ? 2 : 0);
}

// ---- words page: words made from a pool of letters ('_' any letter), matching a filter
static void collect(int node, int *aPool, std::string &w, std::vector<std::string> &out) {
    if (out.size() >= 2000) return;
    if (w.size() > 1 && trieTerminal(node)) out.push_back(w);
    for (uint32_t n = aChild[node]; n; n = aNext[n]) {
        int i = (aLetter[n] & 0x7f) - 'A';
        int from = aPool[i] > 0 ? i : (aPool[NB_LETTERS] > 0 ? NB_LETTERS : -1);
        if (from < 0) continue;
        aPool[from]--;
        w.push_back((char) ('A' + i));
        collect(n, aPool, w, out);
        w.pop_back();
        aPool[from]++;
    }
}

// '?' one letter, '*' any run of letters
static bool matches(const char *p, const char *w) {
    if (*p == 0) return *w == 0;
    if (*p == '*') return matches(p + 1, w) || (*w && matches(p, w + 1));
    return *w && (*p == '?' || *p == *w) && matches(p + 1, w + 1);
}

std::string wordsPage(const std::string &szLetters, const std::string &szFilter) {
    int aPool[NB_LETTERS + 1] = {0};
    for (unsigned char c : szLetters) {
        if (c == BLANK) aPool[NB_LETTERS]++;
        else if (c >= 'A' && c < 'A' + NB_LETTERS) aPool[c - 'A']++;
    }
    for (unsigned char c : szFilter)
        if (c >= 'A' && c < 'A' + NB_LETTERS) aPool[c - 'A']++;
    std::string pattern;
    for (char c : szFilter) pattern += c == BLANK ? '?' : c;
    if (!pattern.empty() && pattern.find('*') == std::string::npos) pattern = "*" + pattern + "*";
    std::vector<std::string> words, shown;
    std::string w;
    collect(trieRoot(), aPool, w, words);
    for (auto &word : words)
        if (pattern.empty() || matches(pattern.c_str(), word.c_str())) shown.push_back(word);
    std::stable_sort(shown.begin(), shown.end(),
                     [](const std::string &a, const std::string &b) { return a.size() > b.size(); });
    std::string html = pageStart();
    size_t len = 0;
    for (auto &word : shown) {
        if (word.size() != len) {
            html += (len ? "</p><p><b>" : "<p><b>") + std::to_string(word.size()) + "</b> ";
            len = word.size();
        }
        std::string t = lettersText(word);
        html += "<a href=\"w:" + t + "\">" + t + "</a> ";
    }
    return html + "</p></body></html>";
}
